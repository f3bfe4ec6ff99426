package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner shown while a page waits for the back end.
 */
public class LoadingIndicator extends ProgressBar {
    public LoadingIndicator(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
