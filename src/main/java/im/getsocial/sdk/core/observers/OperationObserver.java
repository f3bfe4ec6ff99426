/*
 * Delivers an operation's success or failure to a subclass and holds the dispatch rule that all
 * the observer classes share: each notify method wraps its abstract callback in a Runnable and
 * passes it to dispatch with the flag fixed at construction.
 */
package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.operation.OperationBase;

/**
 * Hears how an operation ends: on the main looper when onMainThread is true, else on the thread
 * that ends it.
 */
public abstract class OperationObserver {
    /**
     * Package-private so QueueableOperationObserver can use the same flag for its queue callback.
     */
    final boolean onMainThread;

    public OperationObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    protected abstract void onSuccess(OperationBase operationBase);

    protected abstract void onFailure(OperationBase operationBase);

    public void notifySuccess(final OperationBase operationBase) {
        dispatch(onMainThread, new Runnable() {
            @Override
            public void run() {
                onSuccess(operationBase);
            }
        });
    }

    public void notifyFailure(final OperationBase operationBase) {
        dispatch(onMainThread, new Runnable() {
            @Override
            public void run() {
                onFailure(operationBase);
            }
        });
    }

    /**
     * With true the callback is posted, so the notify call returns before the callback runs; with
     * false it runs inline, and any exception it throws reaches the caller.
     */
    static void dispatch(boolean onMainThread, Runnable callback) {
        if (onMainThread) {
            new Handler(Looper.getMainLooper()).post(callback);
        } else {
            callback.run();
        }
    }
}
