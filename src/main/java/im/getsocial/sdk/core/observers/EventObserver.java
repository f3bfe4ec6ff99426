package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.events.Event;

/**
 * Hears the events of the Bus: on the main looper when onMainThread is true, else on the thread
 * that fires them.
 */
public abstract class EventObserver {
    private final boolean onMainThread;

    public EventObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    public abstract void onReceive(Event.Type type, Object data);

    public void notifyReceive(final Event.Type type, final Object data) {
        OperationObserver.dispatch(onMainThread, new Runnable() {
            @Override
            public void run() {
                onReceive(type, data);
            }
        });
    }
}
