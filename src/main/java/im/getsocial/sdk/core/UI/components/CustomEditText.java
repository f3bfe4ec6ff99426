package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An edit text that gives up its focus when the back key hides the keyboard, so the back key does
 * not also leave the page.
 */
public class CustomEditText extends EditText {
    public CustomEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
