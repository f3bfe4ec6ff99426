package im.getsocial.sdk.core.introspection;

import android.content.Context;

import im.getsocial.sdk.core.UI.ContentView;

/**
 * Builds the chat module's list of rooms, a page of its own, when the app has the module.
 */
public class ChatListWrapper {

    /**
     * The page that GetSocialChat.getInstance().newChatListView(context) builds, or null without the
     * module.
     */
    public static ContentView newChatListInstance(Context context) {
        return (ContentView) GetSocialChatWrapper.call("newChatListView", new Class[]{Context.class}, context);
    }
}
