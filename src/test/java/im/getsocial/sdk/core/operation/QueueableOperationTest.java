/*
 * Checks that a Save run with no session is queued once and stored. After init restores it from
 * storage, the new session sends it, so the backend stores the data under that session user's
 * saves.
 */
package im.getsocial.sdk.core.operation;

import static org.junit.Assert.assertEquals;

import im.getsocial.sdk.core.BackEndTestCase;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.operations.Save;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class QueueableOperationTest extends BackEndTestCase {

    @Test
    public void withoutSessionItIsQueuedStoredRestoredAtInitAndSent() {
        // With the session cleared, the operation cannot be sent and has to be queued.
        Session.getInstance().clear();
        Save save = new Save();
        save.id = "slot-1";
        save.data = "level 3";
        AtomicInteger queued = countQueued(save);
        OperationHandler.getInstance().execute(save);
        waitFor(() -> queued.get() == 1);

        // A restart: init replaces the queue with what was stored, and the new session sends it.
        init();
        waitFor(() -> backEnd.users.get(sessionUserGuid()).saves.containsKey("slot-1"));
        assertEquals("level 3", backEnd.users.get(sessionUserGuid()).saves.get("slot-1"));
        // Restoring the stored queue during init does not count as queuing it again, so the count
        // stays at 1.
        assertEquals(1, queued.get());
    }
}
