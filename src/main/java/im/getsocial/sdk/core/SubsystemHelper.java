package im.getsocial.sdk.core;

/**
 * What the SDK's parts ask of its state.
 */
public class SubsystemHelper {
    /**
     * True once GetSocial.init has been called.
     */
    public static boolean isInitialized() {
        return GetSocial.getInstance().getApplicationContext() != null;
    }
}
