package im.getsocial.sdk.core.callback;

/**
 * Result of an asynchronous call that yields a value.
 */
public interface OperationCallback<T> {
    void onSuccess(T result);

    void onFailure(Exception exception);
}
