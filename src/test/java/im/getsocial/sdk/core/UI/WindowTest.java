/*
 * Robolectric tests of the window that holds the SDK's pages. They cover the post view posting
 * text or an image, and the back button, close button and tint. They also cover the feed pausing
 * with the app's activity, the page stack moving onto a newly built activity, and a refused open.
 * Pages are pushed either by builders or straight onto the controller, and each test checks the
 * top page and the backend's records.
 */
package im.getsocial.sdk.core.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.content.Activities;
import im.getsocial.sdk.core.UI.content.PostView;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WindowTest extends ScreenTestCase {

    private void showFeed() {
        ActivitiesViewBuilder.construct().show();
        // The feed is ready once the top page is Activities and shows any text, either rows or the
        // empty text.
        waitFor(() -> topPage() instanceof Activities && !texts(topPage()).isEmpty());
        pass(300);
    }

    private PostView showPostView() {
        // A PostView for "topic" is pushed straight onto the controller, without a builder or the
        // action listener.
        PostView postView = new PostView(app.get(), "topic");
        GetSocial.getController().addContentView(postView);
        pass(300);
        return postView;
    }

    @Test
    public void thePostViewSendsTextOrAnImageAndAsksForARefresh() {
        AtomicInteger refreshes = new AtomicInteger();
        EventObserver observer = new EventObserver(false) {
            @Override
            public void onReceive(Event.Type type, Object data) {
                refreshes.incrementAndGet();
            }
        };
        // Counting REFRESH_ACTIVITIES events shows that each accepted post asks for a feed
        // refresh.
        Bus.getInstance().addObserverFor(Event.Type.REFRESH_ACTIVITIES, observer);

        showPostView();
        // A tap on Post with the field empty must send nothing.
        textView(topPage(), "Post").performClick();
        pass(300);
        assertEquals(0, backEnd.activities.size());
        submit("text post");
        waitFor(() -> refreshes.get() == 1);
        // The post is tagged with the PostView's topic.
        assertEquals(Arrays.asList("topic"), backEnd.activities.values().iterator().next().tags);

        // An image alone is enough to post, even with no text.
        showPostView().setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        textView(topPage(), "Post").performClick();
        waitFor(() -> refreshes.get() == 2);
        assertTrue(backEnd.activities.values().stream().anyMatch(a -> a.image != null));
        // The bus is shared across tests, so the observer is removed.
        Bus.getInstance().removeObserver(observer);
    }

    @Test
    public void backCloseAndTheTintLeaveAndTheAppsLifecyclePausesTheTopPage() {
        showFeed();
        // AssetButton 0 is back. It stays hidden while only one page is open, shows once a second
        // page is pushed, and pops that page.
        AssetButton back = find(topPage().getRootView(), AssetButton.class).get(0);
        assertEquals(View.GONE, back.getVisibility());
        showPostView();
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        pass(300);
        assertTrue(topPage() instanceof Activities);
        assertEquals(View.GONE, back.getVisibility());

        // AssetButton 1 closes the whole window.
        find(topPage().getRootView(), AssetButton.class).get(1).performClick();
        pass(500);
        assertNull(topPage());

        showFeed();
        ViewGroup content = app.get().findViewById(android.R.id.content);
        // The window's root is the last child added to the content view, and its first child is
        // the tint; a touch on the tint closes the window.
        View tint = ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        tint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pass(500);
        assertNull(topPage());

        showFeed();
        // While the activity is paused, a refresh event loads nothing, so the feed keeps 0 rows.
        // After resume, a new event loads the post.
        app.pause();
        pass(100);
        postAs(otherUser()[1], appGuid(), "while paused");
        Bus.getInstance().fireEvent(Event.Type.REFRESH_ACTIVITIES);
        pass(300);
        assertEquals(0, rows());
        app.resume();
        pass(100);
        Bus.getInstance().fireEvent(Event.Type.REFRESH_ACTIVITIES);
        waitFor(() -> rows() == 1);
    }

    @Test
    public void theNextPageOpensOverTheNextActivityWithTheKeptPagesBelow() {
        showFeed();
        // The first activity is destroyed and a new one built. The next page opens over the new
        // activity, and back returns to the feed kept below it.
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(android.app.Activity.class).setup();
        showPostView();
        assertTrue(topPage() instanceof PostView);
        find(topPage().getRootView(), AssetButton.class).get(0).performClick();
        pass(300);
        assertTrue(topPage() instanceof Activities);
    }

    @Test
    public void aRefusedOpenShowsNothing() {
        // A refused open shows nothing, and the same builder opens once the listener allows it.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> finalizer.finalize(false));
        ActivitiesViewBuilder.construct().show();
        pass(300);
        assertNull(topPage());
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> finalizer.finalize(true));
        showFeed();
        assertNotNull(topPage());
    }
}
