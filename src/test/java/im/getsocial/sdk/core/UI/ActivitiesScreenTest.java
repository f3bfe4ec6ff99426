/*
 * Robolectric tests of the activities feed screen, run against the backend fixture. They cover the
 * rows, the empty view and the connection-lost view, and posting through the input with group and
 * tags. They also cover the refusal and rejection hooks, loading newer and older rows by dragging,
 * by event and by timer, likes and comments, and the builder's serialization. Each test opens a
 * screen through showFeed, drives views with the ScreenTestCase helpers, and then reads the
 * results both from the texts shown and from the backend's stored activities.
 */
package im.getsocial.sdk.core.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import backend.BackEnd;
import backend.StandInBackEnd;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.content.Activities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;

import java.util.Arrays;

import org.junit.Test;

public class ActivitiesScreenTest extends ScreenTestCase {

    /**
     * Opens the builder's screen and waits until the top page shows the given text. It then lets
     * 300 ms of main-looper time pass so opening work settles before any view is touched.
     */
    private void showFeed(ActivitiesViewBuilder builder, String shown) {
        builder.show();
        waitFor(() -> topPage() != null && texts(topPage()).contains(shown));
        pass(300);
    }

    @Test
    public void theFeedShowsItsRowsElseTheEmptyOrTheConnectionLostView() throws Exception {
        // openApp cleared all activities, so the feed shows its empty text and the window carries
        // the title "Activity".
        showFeed(ActivitiesViewBuilder.construct(), "No activity yet");
        assertTrue(texts(app.get().getWindow().getDecorView()).contains("Activity"));
        // Closing the window lets the next show build a fresh feed that loads again.
        GetSocial.getController().removeWindow(false);

        // otherUser gives another user as {guid, auth}; every post here uses the auth at index 1.
        String[] ann = otherUser();
        String first = postAs(ann[1], appGuid(), "first");
        String second = postAs(ann[1], appGuid(), "second");
        showFeed(ActivitiesViewBuilder.construct(), "first");
        // Newest first: "second" was posted after "first", so it is listed above it.
        assertEquals(Arrays.asList("second", "first"), texts(topPage()).stream().filter(t -> t.matches("first|second")).toList());
        GetSocial.getController().removeWindow(false);
        backEnd.markFeatured(first);
        backEnd.markFeatured(second);
        // Activities marked featured must still be listed in the feed.
        showFeed(ActivitiesViewBuilder.construct(), "first");
        GetSocial.getController().removeWindow(false);

        // The connection-lost view is expected only after the client has dropped its connection,
        // so the feed opens only after the wait below.
        StandInBackEnd.start().stop();
        waitFor(() -> !GSWAMPClient.getInstance().isConnected());
        showFeed(ActivitiesViewBuilder.construct(), "Connection lost");
    }

    @Test
    public void theInputPostsToTheGroupFeedUnlessEmptyRefusedOrRejected() {
        String[] ann = otherUser();
        postAs(ann[1], appGuid(), "in g", "g");
        postAs(ann[1], appGuid(), "elsewhere");
        // The feed is limited to group "g", and "x" is an extra tag to give new posts; "elsewhere"
        // has no group and must not be listed.
        showFeed(ActivitiesViewBuilder.construct("g", new String[]{"g", "x"}), "in g");
        assertFalse(texts(topPage()).contains("elsewhere"));

        submit("hello");
        waitFor(() -> texts(topPage()).contains("hello"));
        BackEnd.Activity posted = backEnd.activities.values().stream().filter(a -> "hello".equals(a.text)).findFirst().get();
        // The new post carries the builder's tags in the order given.
        assertEquals(Arrays.asList("g", "x"), posted.tags);
        // Each of the next three submits must leave this count unchanged. The first is blank text,
        // the second is refused by the action listener, and the third is rejected by a content
        // listener that returns null.
        int count = backEnd.activities.size();

        submit("   ");
        // false goes to the finalizer only for POST_ACTIVITY, so any other action still goes
        // through.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> finalizer.finalize(action != GetSocial.Action.POST_ACTIVITY));
        submit("refused");
        GetSocial.getInstance().setOnActionPerformListener(null);
        GetSocial.getInstance().setOnUserGeneratedContentListener((source, text) -> null);
        submit("rejected");
        // The wait for the field to clear after the rejected post, plus 300 ms, gives any late
        // request time to arrive before the count is checked.
        waitFor(() -> find(topPage(), android.widget.EditText.class).get(0).getText().length() == 0);
        pass(300);
        assertEquals(count, backEnd.activities.size());
    }

    @Test
    public void pullsEventsAndTheTimerLoadNewerAndOlderRows() {
        String[] ann = otherUser();
        for (int i = 0; i < 20; i++) {
            postAs(ann[1], appGuid(), "post " + i);
        }
        showFeed(ActivitiesViewBuilder.construct(), "post 19");
        // With 20 activities the first load is expected to list 15 rows, which leaves 5 older ones
        // to fetch.
        assertEquals(15, rows());
        ListView list = find(topPage(), ListView.class).get(0);
        // A list measures its footer's height unspecified: at rest the end view takes no room.
        View end = list.getAdapter().getView(list.getCount() - 1, null, list);
        end.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(0, end.getMeasuredHeight());

        // A drag up from near the bottom of the list, after scrolling to the last row, fetches the
        // 5 older rows: 15 becomes 20.
        scrollTo(list, list.getCount() - 2);
        drag(list, list.getHeight() - 10, -300);
        waitFor(() -> rows() == 20);

        postAs(ann[1], appGuid(), "pulled");
        scrollTo(list, 0);
        // A drag down from the top fetches the post made after the last load: 20 becomes 21.
        drag(list, 100, 300);
        waitFor(() -> rows() == 21);
        pass(100);

        postAs(ann[1], appGuid(), "fired");
        // A REFRESH_ACTIVITIES event on the bus also loads newer rows: 21 becomes 22.
        Bus.getInstance().fireEvent(Event.Type.REFRESH_ACTIVITIES);
        waitFor(() -> rows() == 22);

        // The timer fires during another load, and goes on.
        postAs(ann[1], appGuid(), "timed");
        ((Activities) topPage()).loadMore(true, null);
        // Only letting 30 000 ms of main-looper time pass lets the timer run. The timed post
        // raises the count from 22 to 23, and the second wait shows the timer is scheduled again.
        pass(30_000);
        waitFor(() -> rows() == 23);
        postAs(ann[1], appGuid(), "timed again");
        pass(30_000);
        waitFor(() -> rows() == 24);
    }

    @Test
    public void aRowLikesAndOpensItsCommentsWhichPostAndReload() {
        String[] ann = otherUser();
        String topic = postAs(ann[1], appGuid(), "topic");
        postAs(ann[1], topic, "c1");
        showFeed(ActivitiesViewBuilder.construct(), "topic");

        // Tapping the like count toggles the like. The first tap makes the session user the only
        // liker, and the second tap removes that like.
        textView(topPage(), "0 likes").performClick();
        waitFor(() -> texts(topPage()).contains("1 likes"));
        assertEquals(Arrays.asList(sessionUserGuid()), backEnd.activities.get(topic).likers);
        textView(topPage(), "1 likes").performClick();
        waitFor(() -> texts(topPage()).contains("0 likes"));
        assertTrue(backEnd.activities.get(topic).likers.isEmpty());

        // Tapping the comment count opens the comments page for the topic, with the comment "c1".
        textView(topPage(), "1 comments").performClick();
        waitFor(() -> texts(topPage()).contains("c1"));
        pass(300);
        textView(topPage(), "0 likes").performClick();
        waitFor(() -> texts(topPage()).contains("1 likes"));
        assertEquals("Comments", topPage().getTitle());
        // The backend receives an event whose JSON names the comments view. The topic must also be
        // listed above its comments.
        waitFor(() -> backEnd.events.stream().anyMatch(e -> e.toString().contains("\"view\":\"comments\"")));
        assertTrue(texts(topPage()).indexOf("topic") < texts(topPage()).indexOf("c1"));

        submit("c2");
        // A posted comment shows at once and raises the topic's comment count from 1 to 2.
        waitFor(() -> texts(topPage()).contains("c2") && texts(topPage()).contains("2 comments"));

        GSWAMPClient.getInstance().disconnect();
        postAs(ann[1], topic, "missed");
        // The comment posted while disconnected must appear once init reconnects. The list
        // reaching 4 entries shows the page loaded again.
        assertNull(init().error);
        ListView list = find(topPage(), ListView.class).get(0);
        waitFor(() -> list.getCount() == 4);
        // texts only reads views that are shown, so the last entry has to be laid out before its
        // text can be found.
        scrollTo(list, 3);
        assertTrue(texts(topPage()).contains("missed"));
    }

    @Test
    public void serializingKeepsTitleGroupAndTags() {
        String sent = ActivitiesViewBuilder.construct("g", new String[]{"a", "b"}).setTitle("News").serialize();
        ActivitiesViewBuilder received = ActivitiesViewBuilder.construct();
        received.deserialize(sent);
        assertEquals("{\"title\":\"News\",\"group\":\"g\",\"tags\":[\"a\",\"b\"]}", received.serialize());
    }
}
