package im.getsocial.sdk.core.operation;

import static org.junit.Assert.assertEquals;

import im.getsocial.sdk.core.BackEndTestCase;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operations.Save;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class QueueableOperationTest extends BackEndTestCase {

    @Test
    public void withoutSessionItIsQueuedStoredRestoredAtInitAndSent() {
        Session.getInstance().clear();
        Save save = new Save();
        save.id = "slot-1";
        save.data = "level 3";
        AtomicInteger queued = new AtomicInteger();
        save.setObserver(new QueueableOperationObserver(true) {
            @Override
            protected void onQueue(OperationBase operationBase) {
                queued.incrementAndGet();
            }

            @Override
            protected void onSuccess(OperationBase operationBase) {
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
            }
        });
        OperationHandler.getInstance().execute(save);
        waitFor(() -> queued.get() == 1);

        // A restart: init replaces the queue with what was stored, and the new session sends it.
        Outcome<Void> restarted = new Outcome<>();
        GetSocial.getInstance().init(RuntimeEnvironment.getApplication(), APP_KEY, restarted);
        restarted.await();
        waitFor(() -> backEnd.users.get(sessionUserGuid()).saves.containsKey("slot-1"));
        assertEquals("level 3", backEnd.users.get(sessionUserGuid()).saves.get("slot-1"));
        assertEquals(1, queued.get());
    }
}
