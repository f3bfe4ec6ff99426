/*
 * Lets a request's caller hear how it ended through notifyComplete and notifyFailure, each of
 * which wraps the matching abstract callback in a Runnable and hands it to
 * OperationObserver.dispatch, so the callback is either posted to the main looper or run at once
 * on the thread that ends the request.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.communication.Communication;

/**
 * Hears how a request ends: onComplete for any response, onFailure when none came.
 */
public abstract class CommunicationObserver {
    /**
     * Fixed at construction; every observer in the operations here passes false, so their
     * callbacks run inline on the thread that ends the request.
     */
    private final boolean onMainThread;

    public CommunicationObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    protected abstract void onComplete(Communication communication);

    protected abstract void onFailure(Communication communication);

    public void notifyComplete(final Communication communication) {
        OperationObserver.dispatch(onMainThread, new Runnable() {
            @Override
            public void run() {
                onComplete(communication);
            }
        });
    }

    public void notifyFailure(final Communication communication) {
        OperationObserver.dispatch(onMainThread, new Runnable() {
            @Override
            public void run() {
                onFailure(communication);
            }
        });
    }
}
