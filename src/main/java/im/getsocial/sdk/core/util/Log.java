/*
 * Thin wrappers over android.util.Log; the overloads without a tag use "GetSocial". Messages pass
 * through String.valueOf, so a null message is logged as the text "null".
 */
package im.getsocial.sdk.core.util;

/**
 * The SDK's log, written to android.util.Log under one tag unless a tag is given.
 */
public class Log {
    private static final String TAG = "GetSocial";

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void w(String message) {
        w(TAG, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void e(Throwable throwable, String message) {
        e(TAG, throwable, message);
    }

    /**
     * android.util.Log.e takes the message before the throwable, the reverse of this method's
     * order.
     */
    public static void e(String tag, Throwable throwable, String message) {
        android.util.Log.e(tag, String.valueOf(message), throwable);
    }
}
