package im.getsocial.sdk.core.configuration;

import android.graphics.Typeface;

/**
 * How a text looks: its size in sp, its colour and whether it is bold.
 */
public class TextStyle {
    private final float textSize;
    private final int textColor;
    private final boolean bold;

    public TextStyle(float textSize, int textColor, boolean bold) {
        this.textSize = textSize;
        this.textColor = textColor;
        this.bold = bold;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public Typeface getTypeface() {
        return Typeface.defaultFromStyle(bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
