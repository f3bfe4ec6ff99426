/*
 * Checks behaviour with the back end gone: a read fails at once, a save waits in a queue, and init
 * fails with an IOException. Once a fresh back end is started and a new session opened, the
 * waiting save is delivered.
 */
package im.getsocial.sdk.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.StandInBackEnd;
import im.getsocial.sdk.core.BackEndTestCase;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operation.OperationHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TransportFailureTest extends BackEndTestCase {

    @Test
    public void withoutTheBackEndReadsFailQueueablesWaitAndInitFails() throws Exception {
        // Starting and stopping at once leaves nothing listening, which the WAMP client must
        // notice before the checks begin.
        StandInBackEnd.start().stop();
        waitFor(() -> !GSWAMPClient.getInstance().isConnected());

        GetActivity getActivity = new GetActivity();
        getActivity.guid = "any";
        assertFalse(run(getActivity));

        Save save = new Save();
        save.data = "kept";
        AtomicInteger queued = countQueued(save);
        OperationHandler.getInstance().execute(save);
        waitFor(() -> queued.get() == 1);

        assertTrue(init().error instanceof IOException);

        // Back again, with its memory lost: the next session, of a new user, sends the waiting save.
        backEnd = StandInBackEnd.start().backEnd;
        // Clearing the session makes init open a session with no user, so the new back end creates
        // one.
        Session.getInstance().clear();
        assertNull(init().error);
        waitFor(() -> backEnd.users.get(sessionUserGuid()).saves.containsValue("kept"));
        // The count stays at 1, so the save went out from the queue without being queued a second
        // time.
        assertEquals(1, queued.get());
    }
}
