/*
 * Robolectric tests for the notifications list, with and without chat tabs, and for the user lists
 * and their observers. They also cover the smart invite share and its offline view, an init that
 * renames the user and opens the feed, and opens refused by the action listener. Test data is made
 * with postAs and follow, both of which call backEnd.handle directly with a user's auth. Each test
 * then opens a screen with show, waits for its text, and checks both the shown texts and the
 * backend's records.
 */
package im.getsocial.sdk.core.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.builder.NotificationsViewBuilder;
import im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder;
import im.getsocial.sdk.core.UI.builder.UserListViewBuilder;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.content.Activities;
import im.getsocial.sdk.core.UI.content.Notifications;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OtherScreensTest extends ScreenTestCase {

    private void show(ViewBuilder builder, String shown) {
        builder.show();
        waitFor(() -> topPage() != null && texts(topPage()).contains(shown));
        pass(300);
    }

    private void tapRow(int position) {
        ListView list = find(topPage(), ListView.class).get(0);
        // The child index matches the adapter position only while the list is at its top with no
        // header row. The position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private String name(String guid) {
        return backEnd.users.get(guid).displayName;
    }

    private void follow(String auth, String guid) {
        // The user whose auth is given follows the user with that guid.
        backEnd.handle("POST", "following", "{\"entity\":\"" + guid + "\"}", auth);
    }

    @Test
    public void theNotificationListShowsTheUsersNotificationsAndMarksOneRead() {
        // With chat off, notifications are one list without tabs.
        GetSocialChat.getInstance().setEnabled(false);
        String mine = postAs(sessionAuth(), appGuid(), "mine");
        String[] ann = otherUser();
        // Ann likes the session user's activity, comments on it and follows the user, which gives
        // three notifications.
        backEnd.handle("POST", "activities/" + mine + "/likes", null, ann[1]);
        postAs(ann[1], mine, "nice");
        follow(ann[1], sessionUserGuid());

        show(NotificationsViewBuilder.construct().setTitle("Alerts"), name(ann[0]) + " started following you");
        assertEquals("Alerts", topPage().getTitle());
        assertTrue(texts(topPage()).containsAll(List.of(name(ann[0]) + " commented on your activity", name(ann[0]) + " liked your activity")));
        // Opening the list is expected to reset the user's unread counter. The wait makes the next
        // like land after that reset.
        waitFor(() -> backEnd.users.get(sessionUserGuid()).counterResetAt > 0);

        // One more after the counter started anew: the only unread one the reply counts.
        backEnd.handle("POST", "activities/" + mine + "/likes", null, otherUser()[1]);
        // Row 0 is the newest, the follow. Tapping it marks that notification read, and the reply
        // then counts only the later like, 1.
        tapRow(0);
        waitFor(() -> UnreadNotificationsCountMonitor.getInstance().getNumber() == 1);
        assertEquals("read", backEnd.notifications.stream().filter(n -> n.type.equals("follow") && n.actorGuid.equals(ann[0])).findFirst().get().status);
        GetSocial.getController().removeWindow(false);
        show(NotificationsViewBuilder.construct(), name(ann[0]) + " started following you");
        // Opening the list again brings the unread count to 0.
        waitFor(() -> UnreadNotificationsCountMonitor.getInstance().getNumber() == 0);
    }

    @Test
    public void withChatTheNotificationsHaveTwoTabsAndFollowTheChatsCount() {
        // The chat setting is shared across tests, so the finally block turns chat off again.
        GetSocialChat.getInstance().setEnabled(true);
        GetSocialChat.getInstance().setUnreadPrivateRoomsCount(2);
        try {
            show(NotificationsViewBuilder.construct(), "Chats (2)");
            assertTrue(topPage() instanceof Notifications);
            // The Activity tab comes first, and the chat content stays hidden until its tab is
            // tapped.
            assertTrue(texts(topPage()).get(0).startsWith("Activity") && !texts(topPage()).contains("2 unread rooms"));
            textView(topPage(), "Chats (2)").performClick();
            assertTrue(texts(topPage()).contains("2 unread rooms"));
            // The tab label follows the chats count live, changing from 2 to 5 without reopening.
            GetSocialChat.getInstance().setUnreadPrivateRoomsCount(5);
            assertTrue(texts(topPage()).contains("Chats (5)"));
        } finally {
            GetSocialChat.getInstance().setEnabled(false);
        }
    }

    @Test
    public void theUserListsChooseCancelAndInvite() {
        String[] ann = otherUser();
        String[] bob = otherUser();
        // The session user follows Ann, and Bob follows the session user.
        follow(sessionAuth(), ann[0]);
        follow(bob[1], sessionUserGuid());
        List<String> heard = new ArrayList<>();
        UserListViewBuilder.UserListObserver observer = new UserListViewBuilder.UserListObserver() {
            @Override
            public void onUserSelected(User user) {
                heard.add(user.getGuid());
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        };

        UserListViewBuilder following = UserListViewBuilder.construct(observer, UserListViewBuilder.UserListType.FOLLOWING);
        following.setViewBuilderActionObserver((action, data) -> heard.add(action + " " + data));
        show(following, name(ann[0]));
        tapRow(0);
        assertEquals(ann[0], heard.get(0));
        // One tap reaches both listeners. The observer gets Ann's guid, and the action observer
        // gets "didSelectUser" with the user as JSON.
        assertTrue(heard.get(1).startsWith("didSelectUser {") && heard.get(1).contains(ann[0]));

        UserListViewBuilder followers = UserListViewBuilder.construct(observer, UserListViewBuilder.UserListType.FOLLOWING);
        followers.setViewBuilderActionObserver((action, data) -> heard.add(action + " " + data));
        // Although the builder was made as FOLLOWING, viewType 2 is expected to make it the
        // followers list, since it then shows Bob.
        followers.deserialize("{\"viewType\":2}");
        pass(300);
        show(followers, name(bob[0]));
        // The second AssetButton closes the window. The observer then hears onCancel, and the
        // action observer gets "didCancel" with nothing after it.
        find(topPage().getRootView(), AssetButton.class).get(1).performClick();
        pass(500);
        assertEquals(List.of("cancel", "didCancel "), heard.subList(2, 4));

        show(followers, name(bob[0]));
        // "Invite friends" opens the smart invite page under that title.
        textView(topPage(), "Invite friends").performClick();
        waitFor(() -> "Invite friends".equals(topPage().getTitle()));
        // An unknown viewType makes deserialize throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> followers.deserialize("{\"viewType\":3}"));
    }

    @Test
    public void theSmartInviteSharesAndRecordsTheInviteElseShowsItIsOffline() {
        SmartInviteViewBuilder builder = SmartInviteViewBuilder.construct(PluginUtils.Source.Developer)
            .setSubject("Join").setText("Come and play").setImageUrl("content://nowhere/image.png").setReferralData(Map.of("level", "3"));
        SmartInviteViewBuilder received = SmartInviteViewBuilder.construct(PluginUtils.Source.Developer);
        received.deserialize(builder.serialize());
        // The round trip keeps subject, text, image and referral data under those JSON keys.
        assertEquals("{\"subject\":\"Join\",\"text\":\"Come and play\",\"image\":\"content://nowhere/image.png\",\"referralData\":{\"level\":\"3\"}}", received.serialize());

        show(received, "Share");
        // Tapping the first share row starts an intent whose EXTRA_INTENT carries the invite's
        // subject and text. The backend then records an invite from the session user.
        tapRow(0);
        Intent share = shadowOf(app.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Join", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Come and play", share.getStringExtra(Intent.EXTRA_TEXT));
        waitFor(() -> backEnd.invitesSent.stream().anyMatch(i -> i.get("user").getAsString().equals(sessionUserGuid())));
        GetSocial.getController().removeWindow(false);

        GSWAMPClient.getInstance().disconnect();
        // Once the client is disconnected, the original builder shows the offline text instead of
        // any Share row.
        show(builder, "No internet connection");
        assertTrue(!texts(topPage()).contains("Share"));
    }

    @Test
    public void theReadmeExampleNamesTheUserAndOpensTheFeed() {
        // init runs the callback after the session opens. The wait below needs both the page on
        // top and the backend's stored display name to have changed.
        GetSocial.getInstance().init(app.get(), APP_KEY, new OperationVoidCallback() {
            @Override
            public void onSuccess() {
                GetSocial.getInstance().getCurrentUser().setDisplayName("Ann", null);
                ActivitiesViewBuilder.construct().show();
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
        waitFor(() -> topPage() instanceof Activities && "Ann".equals(backEnd.users.get(sessionUserGuid()).displayName));
    }

    @Test
    public void refusedOpensShowNothing() {
        // The finalizer gets false for every action, so none of the three builders may open a
        // window, and topPage stays null.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> finalizer.finalize(false));
        NotificationsViewBuilder.construct().show();
        UserListViewBuilder.construct(null, UserListViewBuilder.UserListType.FOLLOWERS).show();
        SmartInviteViewBuilder.construct(PluginUtils.Source.Developer).show();
        pass(300);
        assertNull(topPage());
    }
}
