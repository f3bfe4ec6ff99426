package im.getsocial.sdk.core;

import android.content.Context;

import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;
import im.getsocial.sdk.core.util.CommunicationExceptionUtil;

/**
 * The SDK's entry point: an app calls init once, then works with the current user and the screens.
 */
public class GetSocial {
    /**
     * Where the back end's HTTP API is: the setting getsocial.api.url.
     */
    public static final String API = System.getProperty("getsocial.api.url", "http://localhost:8091/api/");

    public enum ContentSource {
        ACTIVITY,
        COMMENT
    }

    public enum Action {
        OPEN_ACTIVITIES,
        OPEN_NOTIFICATIONS,
        OPEN_SMART_INVITES,
        OPEN_FRIENDS_LIST,
        POST_ACTIVITY,
        POST_COMMENT
    }

    /**
     * Lets the app act before the SDK does; finalize(true) lets the SDK go on.
     */
    public interface OnActionPerformListener {
        void onActionPerform(Action action, ActionFinalizer actionFinalizer);

        interface ActionFinalizer {
            void finalize(boolean perform);
        }
    }

    /**
     * Lets the app change the text that a user posts, or refuse it by returning null.
     */
    public interface OnUserGeneratedContentListener {
        String onUserGeneratedContent(ContentSource source, String content);
    }

    public interface OnUnreadNotificationsCountChangedListener {
        void onUnreadNotificationsCountChanged(int number);
    }

    private static final GetSocial instance = new GetSocial();

    private volatile Context applicationContext;
    private volatile String appKey;
    private CurrentUser currentUser;
    private OnActionPerformListener onActionPerformListener;
    private OnUserGeneratedContentListener onUserGeneratedContentListener;

    public static GetSocial getInstance() {
        return instance;
    }

    /**
     * Restores the queued operations and opens a session for the app key; the callback hears
     * whether the session was opened.
     */
    public void init(Context context, String appKey, final OperationVoidCallback callback) {
        this.applicationContext = context.getApplicationContext();
        this.appKey = appKey;
        QueueableOperation.restoreQueue(applicationContext);

        AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
        authenticateWAMP.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                if (callback != null) {
                    callback.onFailure(CommunicationExceptionUtil.guessException(new Exception("Could not open a session")));
                }
            }
        });
        OperationHandler.getInstance().execute(authenticateWAMP);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public synchronized CurrentUser getCurrentUser() {
        if (currentUser == null) {
            currentUser = new CurrentUser(null);
        }
        return currentUser;
    }

    /**
     * The text to post after the app's hook saw it: changed, unchanged without a hook, or null when
     * the app refuses it.
     */
    public String onUserGeneratedContentIntent(ContentSource source, String content) {
        OnUserGeneratedContentListener listener = onUserGeneratedContentListener;
        return listener == null ? content : listener.onUserGeneratedContent(source, content);
    }

    public void setOnUserGeneratedContentListener(OnUserGeneratedContentListener listener) {
        this.onUserGeneratedContentListener = listener;
    }

    public OnActionPerformListener getOnActionPerformListener() {
        return onActionPerformListener;
    }

    public void setOnActionPerformListener(OnActionPerformListener onActionPerformListener) {
        this.onActionPerformListener = onActionPerformListener;
    }
}
