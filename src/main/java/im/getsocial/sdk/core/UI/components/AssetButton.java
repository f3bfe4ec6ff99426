/*
 * Gives an image button one background that swaps between two configured images as it is pressed.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.util.CompatibilityManager;

/**
 * A button drawn with the configured images of its normal and pressed states.
 */
public class AssetButton extends ImageButton {

    public AssetButton(Context context, Configuration configuration, String normalKey, String pressedKey) {
        super(context);
        StateListDrawable states = new StateListDrawable();
        // The pressed state goes first: a state list uses the first matching entry, and the empty
        // set always matches.
        states.addState(new int[]{android.R.attr.state_pressed}, configuration.getDrawable(pressedKey));
        states.addState(new int[]{}, configuration.getDrawable(normalKey));
        CompatibilityManager.viewSetBackground(this, states);
    }
}
