package im.getsocial.sdk.core.util;

import android.app.Activity;
import android.widget.Toast;

public class UiUtil {
    /**
     * Shows the text as a toast on the activity's UI thread; duration is Toast.LENGTH_SHORT or
     * LENGTH_LONG.
     */
    public static void toast(final Activity activity, final String text, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, duration).show();
            }
        });
    }
}
