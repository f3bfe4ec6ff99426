package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.operation.OperationBase;

/**
 * An OperationObserver that also hears when its operation is queued to be sent later.
 */
public abstract class QueueableOperationObserver extends OperationObserver {

    public QueueableOperationObserver(boolean onMainThread) {
        super(onMainThread);
    }

    protected abstract void onQueue(OperationBase operationBase);

    public void notifyQueue(final OperationBase operationBase) {
        dispatch(onMainThread, new Runnable() {
            @Override
            public void run() {
                onQueue(operationBase);
            }
        });
    }
}
