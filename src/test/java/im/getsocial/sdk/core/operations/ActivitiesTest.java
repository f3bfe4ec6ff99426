/*
 * Exercises activity posting, comments, feeds, likes and look-ups by running SDK operations
 * against the BackEnd that BackEndTestCase provides. Each test then checks both the operation's
 * fields and the back end's stored Activity objects. The helpers build a Discuss, post it and read
 * the newest stored activity, so a test can turn a post into the guid the back end gave it. Feed
 * tests tag their posts with something holding the session user's guid, so posts left by other
 * tests in the same back end don't show up.
 */
package im.getsocial.sdk.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackEnd;
import im.getsocial.sdk.core.BackEndTestCase;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.resources.entities.CoreEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ActivitiesTest extends BackEndTestCase {

    @Test
    public void postsActivityAndCommentThroughTheContentHook() {
        // The hook prefixes the text with its source, so the stored text shows which path went
        // through it: "hello" posted to the app becomes "ACTIVITY:hello", and "nice" posted to an
        // activity becomes "COMMENT:nice".
        GetSocial.getInstance().setOnUserGeneratedContentListener((source, text) -> source + ":" + text);
        try {
            Discuss post = discuss(appGuid(), "hello");
            post.tags = "news, games";
            post.image = "http://localhost/a.png";
            post.buttonText = "Play";
            post.action = "open-level";
            assertTrue(run(post));
            BackEnd.Activity activity = newest();
            assertEquals("ACTIVITY:hello", activity.text);
            assertEquals(List.of("news", "games"), activity.tags);
            assertEquals("http://localhost/a.png", activity.image);
            assertEquals("Play", activity.buttonText);
            assertEquals("open-level", activity.action);
            assertEquals(sessionUserGuid(), activity.authorGuid);
            assertFalse(activity.comment);

            // Targeting the activity's guid instead of the app's makes the back end store a
            // comment whose target is that activity.
            assertTrue(run(discuss(activity.guid, "nice")));
            assertTrue(newest().comment);
            assertEquals(activity.guid, newest().target);
            assertEquals("COMMENT:nice", newest().text);

            // A hook that returns null is expected to refuse the content. The operation fails,
            // sets contentNotApproved and sends nothing, as the unchanged count shows.
            GetSocial.getInstance().setOnUserGeneratedContentListener((source, text) -> null);
            int count = backEnd.activities.size();
            Discuss refused = discuss(appGuid(), "spam");
            assertFalse(run(refused));
            assertTrue(refused.contentNotApproved);
            assertEquals(count, backEnd.activities.size());
        } finally {
            // The listener lives on the GetSocial singleton, so it is cleared even when an
            // assertion fails, keeping the hook out of later tests.
            GetSocial.getInstance().setOnUserGeneratedContentListener(null);
        }
    }

    @Test
    public void feedOfAGroupComesNewestFirstInPagesAroundAnAnchor() {
        String group = "group " + sessionUserGuid();
        List<String> posted = new ArrayList<>();
        for (int i = 0; i < 17; i++) {
            posted.add(post(appGuid(), "post " + i, group));
        }
        // Marking post 16, the newest, as featured lets the first page check the flag on its first
        // entry and its absence on the second.
        backEnd.markFeatured(posted.get(16));

        List<Activity> first = feed(null, false, group);
        // The first page is expected to hold 15 entries, posts 16 down to 2, newest first.
        assertEquals(reversed(posted.subList(2, 17)), guids(first));
        assertTrue(first.get(0).isFeatured());
        assertFalse(first.get(1).isFeatured());
        // Older than post 2 leaves only posts 1 and 0.
        assertEquals(reversed(posted.subList(0, 2)), guids(feed(posted.get(2), false, group)));
        // Posts 16 to 1 are newer than post 0. The expected page keeps the 15 nearest the anchor,
        // posts 15 down to 1, and leaves out post 16.
        assertEquals(reversed(posted.subList(1, 16)), guids(feed(posted.get(0), true, group)));

        String latest = post(appGuid(), "latest", "other");
        // A blank group is expected to read the app's whole feed, so the post just made with
        // another tag comes first.
        assertEquals(latest, feed(null, false, " ").get(0).getGuid());
    }

    @Test
    public void commentsComeFiveNewestThenPagesAndCountOnTheActivity() {
        String activity = post(appGuid(), "with comments", null);
        List<String> comments = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            comments.add(post(activity, "comment " + i, null));
        }
        GetComments newest = new GetComments(activity, null, false);
        assertTrue(run(newest));
        // The first read expects the five newest comments, 2 to 6, listed in posting order. The
        // next read, older than comment 2, expects comments 0 and 1.
        assertEquals(comments.subList(2, 7), guids(list(newest.comments)));
        GetComments older = new GetComments(activity, comments.get(2), false);
        assertTrue(run(older));
        assertEquals(comments.subList(0, 2), guids(list(older.comments)));

        // The count on the activity covers all seven comments, not only the five on the first
        // page.
        assertEquals(7, get(activity).getCommentsSummary().getNumberOfComments());
    }

    @Test
    public void likesToggleAndListTheLikers() {
        String activity = post(appGuid(), "like me", null);
        String[] other = otherUser();
        // As used here, otherUser gives the guid at index 0 and the auth string at index 1. This
        // like goes straight to the back end, so the session user's like below is the second one.
        backEnd.handle("POST", "activities/" + activity + "/likes", null, other[1]);

        ToggleLike like = new ToggleLike();
        like.id = activity;
        // ToggleLike with liked left false adds a like. The likers list keeps like order, so the
        // other user comes first.
        assertTrue(run(like));
        assertEquals(2, get(activity).getNumberOfLikes());
        assertTrue(get(activity).isLikedByMe());
        GetCoreEntityList likers = new GetCoreEntityList();
        likers.list = GetCoreEntityList.EntityListType.LIKERS;
        likers.guid = activity;
        assertTrue(run(likers));
        assertEquals(List.of(other[0], sessionUserGuid()), guids(list(likers.coreEntities)));

        // With liked set to true, the same operation removes the session user's like, leaving only
        // the other user's.
        like.liked = true;
        assertTrue(run(like));
        assertEquals(List.of(other[0]), backEnd.activities.get(activity).likers);
        assertFalse(get(activity).isLikedByMe());
    }

    @Test
    public void unknownActivityFailsToLoadAndToTakeComments() {
        GetActivity getActivity = new GetActivity();
        getActivity.guid = "unknown";
        assertFalse(run(getActivity));
        int count = backEnd.activities.size();
        // A comment on an unknown activity fails and stores nothing.
        assertFalse(run(discuss("unknown", "lost")));
        assertEquals(count, backEnd.activities.size());
    }

    private static Discuss discuss(String target, String text) {
        Discuss discuss = new Discuss();
        discuss.target = target;
        discuss.comment = text;
        return discuss;
    }

    private String post(String target, String text, String tag) {
        Discuss discuss = discuss(target, text);
        discuss.tags = tag;
        assertTrue(run(discuss));
        return newest().guid;
    }

    private BackEnd.Activity newest() {
        // Locks backEnd, the same monitor its synchronized handle takes, so the values are copied
        // while no request is changing the map. The map keeps insertion order, so its last entry
        // is the latest post.
        synchronized (backEnd) {
            return new ArrayList<>(backEnd.activities.values()).get(backEnd.activities.size() - 1);
        }
    }

    private static List<Activity> feed(String anchor, boolean newer, String group) {
        GetDiscussions getDiscussions = new GetDiscussions(anchor, newer, 0, group);
        assertTrue(run(getDiscussions));
        return list(getDiscussions.activities);
    }

    private static Activity get(String guid) {
        GetActivity getActivity = new GetActivity();
        getActivity.guid = guid;
        assertTrue(run(getActivity));
        return getActivity.activity;
    }

    private static <T> List<T> list(ResourceFactory<T> resources) {
        List<T> list = new ArrayList<>();
        resources.forEach(list::add);
        return list;
    }

    private static List<String> guids(List<? extends CoreEntity> entities) {
        return entities.stream().map(CoreEntity::getGuid).toList();
    }

    /**
     * Copies first because the lists passed in are subList views of posted, which reversing in
     * place would reorder.
     */
    private static List<String> reversed(List<String> guids) {
        List<String> copy = new ArrayList<>(guids);
        java.util.Collections.reverse(copy);
        return copy;
    }
}
