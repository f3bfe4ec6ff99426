package im.getsocial.sdk.core.introspection;

import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.Method;

/**
 * Reaches the chat module, im.getsocial.sdk.chat.GetSocialChat, when the app has it, without
 * depending on it: without the module, chat is off and no room is unread.
 */
public class GetSocialChatWrapper {
    private static final String TAG = "GetSocialChatWrapper";
    static final String CHAT_CLASS = "im.getsocial.sdk.chat.GetSocialChat";

    public static boolean isChatEnabled() {
        Object enabled = call("isEnabled", new Class[0]);
        return enabled != null && (Boolean) enabled;
    }

    public static int getUnreadPrivateRoomsCount() {
        Object count = call("getUnreadPrivateRoomsCount", new Class[0]);
        return count == null ? 0 : (Integer) count;
    }

    /**
     * Hands the chat module the listener, an implementation of its
     * GetSocialChat.OnUnreadRoomsCountChangedListener (or null).
     */
    public static void setOnUnreadRoomsCountChangedListener(Object listener) {
        try {
            Class<?> listenerClass = Class.forName(CHAT_CLASS + "$OnUnreadRoomsCountChangedListener");
            call("setOnUnreadRoomsCountChangedListener", new Class[]{listenerClass}, listener);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "No chat module");
        }
    }

    /**
     * Calls the method on the chat module's instance; null when the module is missing.
     */
    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Class<?> chatClass = Class.forName(CHAT_CLASS);
            Object chat = chatClass.getMethod("getInstance").invoke(null);
            Method method = chatClass.getMethod(name, types);
            return method.invoke(chat, args);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, e, "The chat module can't be reached");
            return null;
        }
    }
}
