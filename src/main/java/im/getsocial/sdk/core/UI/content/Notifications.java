package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.Window;
import im.getsocial.sdk.core.UI.components.BorderedSegmentedControl;
import im.getsocial.sdk.core.introspection.ChatListWrapper;
import im.getsocial.sdk.core.introspection.GetSocialChatWrapper;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

public class Notifications extends ContentView implements GetSocial.OnUnreadNotificationsCountChangedListener {
    private static final String TAG = "Notifications";

    private NotificationList notificationListView;
    private ContentView chatListView;
    private BorderedSegmentedControl borderedSegmentedControl;
    private Object onUnreadRoomsCountChangedListener;

    public Notifications(Context context) {
        super(context);
        setTitle(Localisation.getLanguageStrings().NotificationTitle);

        // The control's two tabs hold the lists below, and all three are added as static views in
        // this order.
        borderedSegmentedControl = new BorderedSegmentedControl(getContext());

        // One params object is shared by both lists, so changing it later changes both.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        notificationListView = new NotificationList(getContext());
        notificationListView.setLayoutParams(layoutParams);

       // The chat list comes from a wrapper rather than a direct class, so this view still builds
       // when chat is absent.
       chatListView = ChatListWrapper.newChatListInstance(context);
       chatListView.setLayoutParams(layoutParams);

        borderedSegmentedControl.setHeader1(Localisation.getLanguageStrings().ActivityTitle);
        borderedSegmentedControl.setContentView1(notificationListView);

        borderedSegmentedControl.setHeader2(Localisation.getLanguageStrings().ChatListTitle);
        borderedSegmentedControl.setContentView2(chatListView);

        addStaticView(borderedSegmentedControl);
        addStaticView(notificationListView);
        addStaticView(chatListView);

        borderedSegmentedControl.setCount1(UnreadNotificationsCountMonitor.getInstance().getNumber());
        borderedSegmentedControl.setCount2(GetSocialChatWrapper.getUnreadPrivateRoomsCount());

        // The chat listener interface is looked up by name and built as a dynamic proxy, so this
        // view does not depend on the chat module at compile time. If the class is missing, the
        // listener field stays null.
        try {
            Class<?> listenerClass = Class.forName("im.getsocial.sdk.chat.GetSocialChat$OnUnreadRoomsCountChangedListener");
            // A random suffix gives each proxy its own identity string, so equals matches only an
            // object whose toString returns that same string.
            final String instanceToString = "GetSocialChat$OnUnreadRoomsCountChangedListener" + UUID.randomUUID();

            InvocationHandler handler = new InvocationHandler() {
                @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Object result = null;
                    String methodName = method.getName();

                    if (methodName.equals("equals"))
                        result = instanceToString.equals(args[0].toString());
                    else if (methodName.equals("toString"))
                        result = instanceToString;
                    else if (methodName.equals("onUnreadPrivateRoomsCountChanged")) {
                        int numberOfUnreadRooms = GetSocialChatWrapper.getUnreadPrivateRoomsCount();
                        borderedSegmentedControl.setCount2(numberOfUnreadRooms);
                    }

                    // Any method not handled above returns null.
                    return result;
                }
            };

            onUnreadRoomsCountChangedListener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, handler);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "Failed to find class im.getsocial.sdk.chat.GetSocialChat$OnUnreadNotificationsCountChangedListener");
        }
    }

    @Override
    protected String getNameForAnalytics() {
        return "allnotifications";
    }

    @Override
    public int getSourceIdentifier() {
        // Reports the identifier of whichever tab is showing now.
        return borderedSegmentedControl.getCurrentContentView().getSourceIdentifier();
    }

    @Override
    public void setWindow(Window window) {
        super.setWindow(window);
        notificationListView.setWindow(window);
        chatListView.setWindow(window);
    }

    @Override
    public void onResume() {
        // Listeners are attached on resume, and the count is read again, so a change made while
        // paused still shows.
        UnreadNotificationsCountMonitor.getInstance().addListener(this);
        GetSocialChatWrapper.setOnUnreadRoomsCountChangedListener(onUnreadRoomsCountChangedListener);
        notificationListView.onResume();
        chatListView.onResume();

        // The chat count is refreshed only while chat is enabled; otherwise the tab keeps its last
        // value.
        if (GetSocialChatWrapper.isChatEnabled()) {
            int unreadPrivateRoomsCount = GetSocialChatWrapper.getUnreadPrivateRoomsCount();
            borderedSegmentedControl.setCount2(unreadPrivateRoomsCount);
        }
    }

    @Override
    public void onUnreadNotificationsCountChanged(int number) {
        borderedSegmentedControl.setCount1(number);
    }

    @Override
    public void onPause() {
        UnreadNotificationsCountMonitor.getInstance().removeListener(this);
        GetSocialChatWrapper.setOnUnreadRoomsCountChangedListener(null);
        notificationListView.onPause();
        chatListView.onPause();
    }

    @Override
    public void onDestroy() {
        notificationListView.onDestroy();
        chatListView.onDestroy();
    }
}
