/*
 * Checks that a like, a comment and a follow by another user each notify the activity's author. It
 * also checks that marking one notification read lowers the unread count, and that resetting the
 * counter leaves older unread notifications uncounted.
 */
package im.getsocial.sdk.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackEnd;
import im.getsocial.sdk.core.BackEndTestCase;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class NotificationsTest extends BackEndTestCase {

    @Test
    public void likesCommentsAndFollowsNotifyAndReadingResetsTheCount() {
        Discuss post = new Discuss();
        post.target = appGuid();
        post.comment = "mine";
        assertTrue(run(post));
        // activities keeps insertion order, so reducing to the last key gives the activity just
        // posted.
        String activity = backEnd.activities.keySet().stream().reduce((a, b) -> b).get();
        String[] other = otherUser();
        backEnd.handle("POST", "activities/" + activity + "/likes", null, other[1]);
        backEnd.handle("POST", "activities", "{\"properties\":\"{}\",\"target\":\"" + activity + "\",\"tags\":[]}", other[1]);
        backEnd.handle("POST", "following", "{\"entity\":\"" + sessionUserGuid() + "\"}", other[1]);
        List<BackEnd.Notification> mine = notifications();
        // The three requests were made in this order, and notifications are listed in the order
        // they were stored.
        assertEquals(List.of("like", "comment", "follow"), mine.stream().map(n -> n.type).collect(Collectors.toList()));

        ToggleRead read = new ToggleRead();
        read.id = mine.get(0).id;
        read.status = "read";
        assertTrue(run(read));
        // notifications() collects the back end's own Notification objects, so the status change
        // shows up here.
        assertEquals("read", mine.get(0).status);
        // Three unread notifications less the one just read leaves 2.
        assertEquals(2, UnreadNotificationsCountMonitor.getInstance().getNumber());

        // Over HTTP, as the session user: the counter starts anew, so no unread one is left to count.
        long before = backEnd.users.get(sessionUserGuid()).counterResetAt;
        assertTrue(run(new ResetNotificationCounter()));
        assertTrue(backEnd.users.get(sessionUserGuid()).counterResetAt > before);
        read.id = mine.get(1).id;
        assertTrue(run(read));
        assertEquals(0, UnreadNotificationsCountMonitor.getInstance().getNumber());
    }

    /**
     * Locks the back end's monitor so the list is not read while a request appends to it.
     */
    private List<BackEnd.Notification> notifications() {
        synchronized (backEnd) {
            return backEnd.notifications.stream().filter(n -> n.userGuid.equals(sessionUserGuid())).collect(Collectors.toList());
        }
    }
}
