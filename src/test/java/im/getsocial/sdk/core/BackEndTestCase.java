/*
 * Base class for Robolectric tests that run the SDK against a back end started before each test.
 * initSdk clears the session and calls GetSocial.init as an app does, and the test fails if init
 * reports an error. Subclasses drive SDK calls through Outcome callbacks and wait by pumping the
 * main looper with waitFor. They check results through the SDK or by reading backEnd and calling
 * backEnd.handle directly.
 */
package im.getsocial.sdk.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import backend.BackEnd;
import backend.StandInBackEnd;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in back end and opens a session for a new user through GetSocial.init, as an app
 * does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackEndTestCase {
    protected static final String APP_KEY = "test-app";
    protected BackEnd backEnd;

    @Before
    public void initSdk() throws Exception {
        backEnd = StandInBackEnd.start().backEnd;
        // Clearing first keeps a session left by an earlier test from being reused, so init opens
        // one for a new user.
        Session.getInstance().clear();
        assertNull(init().error);
    }

    /**
     * Starts the SDK as an app does and waits for its callback.
     */
    protected static Outcome<Void> init() {
        Outcome<Void> started = new Outcome<>();
        // The Outcome serves as the init callback; await returns only once it has reported success
        // or failure.
        GetSocial.getInstance().init(RuntimeEnvironment.getApplication(), APP_KEY, started);
        started.await();
        return started;
    }

    /**
     * Counts how often the operation is queued.
     */
    protected static AtomicInteger countQueued(OperationBase operation) {
        // An AtomicInteger, so increments from whatever thread calls onQueue are seen by the test
        // thread.
        AtomicInteger queued = new AtomicInteger();
        // Success and failure do nothing here; only queueing is counted.
        operation.setObserver(new QueueableOperationObserver(false) {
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
        return queued;
    }

    /**
     * Runs the main looper, where observers flagged for it run, a frame at a time until the
     * condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Each pass advances the main looper by 16 ms and sleeps 5 ms of real
        // time, so work on other threads can progress between frames.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once the deadline passes while the condition still does not
            // hold.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
    }

    protected static String sessionUserGuid() {
        return Session.getInstance().get(Session.Entity.Type.USER).getGuid();
    }

    protected static String appGuid() {
        return Session.getInstance().get(Session.Entity.Type.APP).getGuid();
    }

    protected static String sessionAuth() {
        Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
        // The auth string that backEnd.handle takes: guid and secret joined by a colon, the same
        // shape otherUser returns.
        return user.getGuid() + ":" + user.getSecret();
    }

    /**
     * Runs the operation as the SDK does and tells whether it succeeded.
     */
    protected static boolean run(OperationBase operation) {
        // Both paths go through onSuccess, so error stays null and the Boolean alone tells success
        // from failure.
        Outcome<Boolean> outcome = new Outcome<>();
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                outcome.onSuccess(true);
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                outcome.onSuccess(false);
            }
        });
        OperationHandler.getInstance().execute(operation);
        return outcome.await();
    }

    /**
     * Another user of the app, made through the back end's own API: {guid, auth}.
     */
    protected String[] otherUser() {
        // Posts a new session straight to the back end with only the app key and no auth, then
        // reads the new user's fields from data.user.data.
        JsonObject user = backEnd.handle("POST", "sessions", "{\"app_key\":\"" + APP_KEY + "\"}", null)
                .getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("data");
        String guid = user.get("guid").getAsString();
        // The secret is BackEnd.sha1 of the salt followed by the password. CurrentUserTest
        // compares the SDK's session secret with this part after switching users.
        return new String[] {guid, guid + ":" + BackEnd.sha1(user.get("salt").getAsString() + user.get("password").getAsString())};
    }

    /**
     * One object serves as both void and valued callback. The fields are volatile because
     * callbacks may write them on a thread other than the test's. done is written last, so a
     * reader that sees done also sees value or error.
     */
    public static class Outcome<T> implements OperationVoidCallback, OperationCallback<T> {
        public volatile boolean done;
        public volatile T value;
        public volatile Exception error;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(Exception exception) {
            error = exception;
            done = true;
        }

        /**
         * Returns null on failure or after a void success, so callers check error separately.
         */
        public T await() {
            waitFor(() -> done);
            return value;
        }
    }
}
