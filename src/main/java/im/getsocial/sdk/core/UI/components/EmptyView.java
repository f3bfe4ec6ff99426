/*
 * Stacks an image, a title and a text in one vertical column centred in the view, and styles the
 * two texts from the configuration's placeholder keys. Each setter replaces the content of the one
 * child it owns, so a page can fill or change them in any order after construction.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;

/**
 * What a page shows instead of an empty list: an image, a title and a text.
 */
public class EmptyView extends LinearLayout {
    private final ImageView image;
    private final TextView title;
    private final TextView text;

    public EmptyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        image = new ImageView(context);
        addView(image, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        title = new TextView(context);
        Utilities.setTextStyle(title, GetSocial.getConfiguration().getTextStyle("placeholder-title.text-style"));
        title.setGravity(Gravity.CENTER);
        addView(title);

        text = new TextView(context);
        Utilities.setTextStyle(text, GetSocial.getConfiguration().getTextStyle("placeholder-text.text-style"));
        text.setGravity(Gravity.CENTER);
        addView(text);
    }

    /**
     * A null bitmap leaves the image view empty, and the title and text then sit alone in the
     * centre.
     */
    public void setEmptyImage(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    public void setEmptyTitle(String title) {
        this.title.setText(title);
    }

    public void setEmptyText(String text) {
        this.text.setText(text);
    }
}
