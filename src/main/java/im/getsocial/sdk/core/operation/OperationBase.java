package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.observers.OperationObserver;

/**
 * A unit of work that OperationHandler runs, with the observer that hears how it ends.
 */
public abstract class OperationBase {
    private volatile OperationObserver observer;

    public abstract void execute();

    public void setObserver(OperationObserver observer) {
        this.observer = observer;
    }

    public OperationObserver getObserver() {
        return observer;
    }
}
