/*
 * Keeps one growing spannable text and shows it again after each change. Each added piece carries
 * its own size, colour and typeface style, and a badge image can be drawn to the right of the
 * whole text.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import im.getsocial.sdk.core.configuration.TextStyle;

/**
 * A text made of pieces, each in its own style, with an optional badge after it.
 */
public class MultiTextView extends TextView {
    private final SpannableStringBuilder text = new SpannableStringBuilder();

    public MultiTextView(Context context) {
        super(context);
    }

    public void clear() {
        // Clearing the builder drops both the pieces and their styles before the next addText.
        text.clear();
        setText(text);
    }

    public void addText(String piece, TextStyle style) {
        if (piece == null) {
            return;
        }
        int start = text.length();
        text.append(piece);
        int end = text.length();
        // Exclusive span ends keep a piece's style from spreading to text appended after it. The
        // size is in dip and truncated, so 14.7 becomes 14; a null piece adds nothing.
        text.setSpan(new AbsoluteSizeSpan((int) style.getTextSize(), true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(style.getTextColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(style.getTypeface().getStyle()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(text);
    }

    /**
     * Shows the image after the text, or none for null.
     */
    public void setBadge(Bitmap badge) {
        setCompoundDrawablesWithIntrinsicBounds(null, null, badge == null ? null : new BitmapDrawable(getResources(), badge), null);
    }
}
