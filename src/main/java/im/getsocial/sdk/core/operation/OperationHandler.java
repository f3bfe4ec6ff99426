/*
 * Keeps one single-thread executor, so operations passed to execute run strictly in the order they
 * were submitted, one at a time; sendOperation is the same call under another name.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs operations one after another on the SDK's worker thread.
 */
public class OperationHandler {
    private static final OperationHandler instance = new OperationHandler();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GetSocial operations");
            // A daemon thread does not keep the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static OperationHandler getInstance() {
        return instance;
    }

    public void execute(final OperationBase operation) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    operation.execute();
                } catch (RuntimeException e) {
                    Log.e(e, "Operation " + operation.getClass().getSimpleName() + " failed");
                }
            }
        });
    }

    public void sendOperation(OperationBase operation) {
        execute(operation);
    }
}
