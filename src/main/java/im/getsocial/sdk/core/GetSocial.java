package im.getsocial.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import im.getsocial.sdk.core.UI.Controller;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;
import im.getsocial.sdk.core.util.CommunicationExceptionUtil;

import java.lang.ref.WeakReference;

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
    private static Configuration configuration;
    private static Controller controller;

    private volatile Context applicationContext;
    private volatile String appKey;
    private CurrentUser currentUser;
    private OnActionPerformListener onActionPerformListener;
    private OnUserGeneratedContentListener onUserGeneratedContentListener;
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static GetSocial getInstance() {
        return instance;
    }

    /**
     * Restores the queued operations and opens a session for the app key; the callback hears
     * whether the session was opened.
     */
    public void init(Context context, String appKey, final OperationVoidCallback callback) {
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
        if (applicationContext != context.getApplicationContext() && context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        }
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

    /**
     * The app's activity that was resumed last, over which the SDK's screens open; null when none.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static synchronized Configuration getConfiguration() {
        if (configuration == null) {
            configuration = Configuration.loadDefault();
        }
        return configuration;
    }

    public static synchronized Controller getController() {
        if (controller == null) {
            controller = new Controller();
        }
        return controller;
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

    /**
     * Keeps the current activity and tells the SDK's screens when the app's activity pauses and
     * resumes.
     */
    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<>(activity);
            Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_RESUME);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_PAUSE);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            getController().onActivityDestroyed(activity);
        }
    }
}
