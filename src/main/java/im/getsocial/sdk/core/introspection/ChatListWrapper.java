package im.getsocial.sdk.core.introspection;

import android.content.Context;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.util.Log;

/**
 * Builds the chat module's list of rooms, a page of its own, when the app has the module.
 */
public class ChatListWrapper {

    /**
     * The page that GetSocialChat.getInstance().newChatListView(context) builds, or null without the
     * module.
     */
    public static ContentView newChatListInstance(Context context) {
        try {
            Class<?> chatClass = Class.forName(GetSocialChatWrapper.CHAT_CLASS);
            Object chat = chatClass.getMethod("getInstance").invoke(null);
            return (ContentView) chatClass.getMethod("newChatListView", Context.class).invoke(chat, context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e("ChatListWrapper", e, "No chat list");
            return null;
        }
    }
}
