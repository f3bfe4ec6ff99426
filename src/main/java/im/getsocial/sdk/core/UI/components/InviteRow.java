/*
 * Shows one plugin as a horizontal row, with a square image and a styled title beside it. The
 * image is fetched from its URL through the operation handler. The bytes are decoded only if the
 * row still holds that URL when they arrive, so a row reused for another plugin during a fetch is
 * not painted with the wrong image.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetExternalResource;

/**
 * A row of the smart invite page: the plugin's image, fetched from its URL, and its title.
 */
public class InviteRow extends LinearLayout {
    private final ImageView image;
    private final TextView title;
    private String imageUrl;

    public InviteRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Eight density-independent pixels, rounded. At a density of 2 this is 16 pixels, which
        // makes the image 80 by 80 and the title's left gap 16.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        image = new ImageView(context);
        addView(image, new LayoutParams(padding * 5, padding * 5));

        title = new TextView(context);
        title.setPadding(padding, 0, 0, 0);
        Utilities.setTextStyle(title, GetSocial.getConfiguration().getTextStyle("activity.author.text-style"));
        addView(title);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setImageUrl(final String imageUrl) {
        // Setting the same URL again, or null over null, keeps the current image and starts no new
        // fetch.
        if (imageUrl == null ? this.imageUrl == null : imageUrl.equals(this.imageUrl)) {
            return;
        }
        this.imageUrl = imageUrl;
        // Clears the old image at once, so the row stays blank rather than showing the previous
        // plugin's image until the new one arrives; a null URL stops here with no image.
        image.setImageBitmap(null);
        if (imageUrl == null) {
            return;
        }
        GetExternalResource fetch = new GetExternalResource(Communication.Method.GET, imageUrl, null);
        fetch.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                byte[] bytes = ((GetExternalResource) operation).getResponseBody();
                // A row reused for another plugin meanwhile keeps that one's image.
                if (imageUrl.equals(InviteRow.this.imageUrl) && bytes != null) {
                    // The captured URL is compared with the field, which holds the row's latest
                    // URL.
                    image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
            }
        });
        OperationHandler.getInstance().execute(fetch);
    }
}
