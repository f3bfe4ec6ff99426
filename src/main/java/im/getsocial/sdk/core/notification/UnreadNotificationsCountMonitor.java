package im.getsocial.sdk.core.notification;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.GetSocial;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's number of unread notifications, as the back end last told it; listeners hear each
 * change on the main looper.
 */
public class UnreadNotificationsCountMonitor {
    private static final UnreadNotificationsCountMonitor instance = new UnreadNotificationsCountMonitor();

    private final List<GetSocial.OnUnreadNotificationsCountChangedListener> listeners = new CopyOnWriteArrayList<>();
    private int number;
    private long timestamp;

    public static UnreadNotificationsCountMonitor getInstance() {
        return instance;
    }

    public synchronized int getNumber() {
        return number;
    }

    /**
     * Takes the number unless the back end told a newer one before.
     */
    public void setNumber(final int number, long timestamp) {
        synchronized (this) {
            if (timestamp < this.timestamp) {
                return;
            }
            this.number = number;
            this.timestamp = timestamp;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GetSocial.OnUnreadNotificationsCountChangedListener listener : listeners) {
                    listener.onUnreadNotificationsCountChanged(number);
                }
            }
        });
    }

    public void addListener(GetSocial.OnUnreadNotificationsCountChangedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GetSocial.OnUnreadNotificationsCountChangedListener listener) {
        listeners.remove(listener);
    }
}
