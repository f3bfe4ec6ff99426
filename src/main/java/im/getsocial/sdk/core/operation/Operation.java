/*
 * Base for operations that reach the back end: each holds the Session singleton, starts its
 * request through runOnMain, and reports how it ended to the observer set on OperationBase.
 */
package im.getsocial.sdk.core.operation;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.OperationObserver;

/**
 * An operation that talks to the back end within the session.
 */
public abstract class Operation extends OperationBase {
    protected Session session = Session.getInstance();

    /**
     * Starts the request from the main looper.
     */
    protected void runOnMain(Communication communication) {
        // The communication is posted as a Runnable, so the request begins only when the main
        // looper reaches it, after execute has returned.
        new Handler(Looper.getMainLooper()).post(communication);
    }

    protected void callObserversOnSuccess() {
        OperationObserver observer = getObserver();
        // Without an observer, the outcome is dropped.
        if (observer != null) {
            observer.notifySuccess(this);
        }
    }

    protected void callObserversOnFailure() {
        OperationObserver observer = getObserver();
        if (observer != null) {
            observer.notifyFailure(this);
        }
    }
}
