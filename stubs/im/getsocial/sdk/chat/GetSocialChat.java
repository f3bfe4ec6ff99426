// Stand-in for the SDK's chat module, which cannot be had: the SDK finds it by reflection. It
// keeps the number of unread private rooms, tells its listener when that changes, and builds a
// plain page for the list of rooms. Chat is off until setEnabled(true).
package im.getsocial.sdk.chat;

import android.content.Context;
import android.widget.TextView;

import im.getsocial.sdk.core.UI.ContentView;

public class GetSocialChat {

    public interface OnUnreadRoomsCountChangedListener {
        void onUnreadPrivateRoomsCountChanged(int count);
    }

    private static final GetSocialChat instance = new GetSocialChat();

    private boolean enabled;
    private int unreadPrivateRoomsCount;
    private OnUnreadRoomsCountChangedListener listener;

    public static GetSocialChat getInstance() {
        return instance;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized int getUnreadPrivateRoomsCount() {
        return unreadPrivateRoomsCount;
    }

    public void setUnreadPrivateRoomsCount(int count) {
        OnUnreadRoomsCountChangedListener current;
        synchronized (this) {
            unreadPrivateRoomsCount = count;
            current = listener;
        }
        if (current != null) {
            current.onUnreadPrivateRoomsCountChanged(count);
        }
    }

    public synchronized void setOnUnreadRoomsCountChangedListener(OnUnreadRoomsCountChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The list of rooms: a page that tells how many of them are unread.
     */
    public ContentView newChatListView(Context context) {
        ContentView page = new ContentView(context) {
        };
        page.setTitle("Chats");
        TextView rooms = new TextView(context);
        rooms.setText(getUnreadPrivateRoomsCount() + " unread rooms");
        page.addStaticView(rooms);
        return page;
    }
}
