/*
 * Keeps a process-wide list of operations that could not be sent and mirrors it as JSON in the
 * app's private preferences, so that it outlives the process. queue adds an operation and rewrites
 * the stored copy, restoreQueue rebuilds the list from that copy, and executeQueue empties the
 * list and hands each operation to OperationHandler, where an operation that still cannot be sent
 * can call queue again. Every access to the list is guarded by the list's own lock.
 */
package im.getsocial.sdk.core.operation;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operations.Save;
import im.getsocial.sdk.core.operations.SubmitLeaderboardScore;
import im.getsocial.sdk.core.operations.TrackEvent;
import im.getsocial.sdk.core.operations.TrackInstall;
import im.getsocial.sdk.core.operations.TrackInvitesReceived;
import im.getsocial.sdk.core.operations.TrackInvitesSent;
import im.getsocial.sdk.core.operations.UploadAvatar;
import im.getsocial.sdk.core.operations.UserPushNotificationsCreate;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation that can wait in the queue until it can be sent. The queue is stored as type and
 * serialized form, restored at init and run again once a session is established.
 */
public abstract class QueueableOperation extends Operation {
    private static final String PREFERENCES = "getsocial";
    private static final String QUEUE_KEY = "operation_queue";
    /**
     * Static and shared by all subclasses; always accessed while synchronized on itself.
     */
    private static final List<QueueableOperation> queue = new ArrayList<>();

    /**
     * The number that create maps back to a subclass; it must stay stable, because stored entries
     * are read back by it.
     */
    public abstract int getOperationType();

    public abstract String serialize();

    public abstract void deserialize(String serialized);

    protected void queue() {
        // The observer hears of the queueing before the operation joins the list.
        OperationObserver observer = getObserver();
        if (observer instanceof QueueableOperationObserver) {
            ((QueueableOperationObserver) observer).notifyQueue(this);
        }
        synchronized (queue) {
            queue.add(this);
            storeQueue();
        }
    }

    /**
     * Replaces the queue with the operations stored in the app's preferences.
     */
    public static void restoreQueue(Context context) {
        synchronized (queue) {
            queue.clear();
            // When nothing is stored, the default is an empty array, which leaves the queue empty.
            String stored = preferences(context).getString(QUEUE_KEY, "[]");
            for (JsonElement element : GsonHelper.parse(stored).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                QueueableOperation operation = create(entry.get("type").getAsInt());
                // An entry whose type create does not know is skipped; it stays in preferences
                // until the next storeQueue rewrites them from the list.
                if (operation != null) {
                    operation.deserialize(entry.get("data").getAsString());
                    queue.add(operation);
                }
            }
        }
    }

    /**
     * Sends every queued operation again; those that still cannot be sent queue themselves anew.
     */
    public static void executeQueue() {
        List<QueueableOperation> operations;
        synchronized (queue) {
            // The list is copied and the stored copy cleared under the lock, and the operations
            // are run outside it, so an operation that queues itself again on the worker thread
            // can take the lock.
            operations = new ArrayList<>(queue);
            queue.clear();
            storeQueue();
        }
        for (QueueableOperation operation : operations) {
            OperationHandler.getInstance().execute(operation);
        }
    }

    private static void storeQueue() {
        Context context = GetSocial.getInstance().getApplicationContext();
        // Before the application context is set, the queue is kept only in memory.
        if (context == null) {
            return;
        }
        JsonArray stored = new JsonArray();
        for (QueueableOperation operation : queue) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", operation.getOperationType());
            entry.addProperty("data", operation.serialize());
            stored.add(entry);
        }
        preferences(context).edit().putString(QUEUE_KEY, stored.toString()).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * For example, a stored entry with type 4 becomes a new Save, which then receives its data
     * through deserialize.
     */
    private static QueueableOperation create(int type) {
        switch (type) {
            case 3:
                return new SubmitLeaderboardScore();
            case 4:
                return new Save();
            case 6:
                return new UploadAvatar();
            case 7:
                return new UserPushNotificationsCreate();
            case 8:
                return new TrackInvitesSent();
            case 9:
                return new TrackInvitesReceived();
            case 10:
                return new TrackInstall();
            case 11:
                return new TrackEvent();
            default:
                return null;
        }
    }
}
