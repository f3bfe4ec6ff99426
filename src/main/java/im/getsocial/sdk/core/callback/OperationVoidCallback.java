package im.getsocial.sdk.core.callback;

/**
 * Result of an asynchronous call that yields no value.
 */
public interface OperationVoidCallback {
    void onSuccess();

    void onFailure(Exception exception);
}
