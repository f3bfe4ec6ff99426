/*
 * Tests CurrentUser against the back end: profile changes, adding and removing provider
 * identities, and conflicts when an identity already belongs to another user. It also covers
 * resetting the session user, following and unfollowing, and paged following and follower lists.
 * Each test starts with a fresh session user from BackEndTestCase and sets up other users and
 * their identities directly through backEnd.handle. It drives the SDK through Outcome or
 * IdentityOutcome callbacks, then checks both the SDK's view and the users the back end stores.
 */
package im.getsocial.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.UserHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CurrentUserTest extends BackEndTestCase {
    /**
     * Taken when JUnit builds the test instance, before initSdk runs; the same object is then used
     * with the session that setup opens.
     */
    private final CurrentUser me = GetSocial.getInstance().getCurrentUser();

    @Test
    public void displayNameAndAvatarChangeOnTheBackEnd() {
        Outcome<Void> name = new Outcome<>();
        me.setDisplayName("Ann", name);
        // Each change is awaited before the next starts, and errors are asserted only after both,
        // so a failing first call does not skip the second.
        name.await();
        Outcome<Void> avatar = new Outcome<>();
        me.setAvatarUrl("http://localhost/ann.png", avatar);
        avatar.await();
        assertNull(name.error);
        assertNull(avatar.error);
        assertEquals("Ann", backEnd.users.get(sessionUserGuid()).displayName);
        assertEquals("http://localhost/ann.png", backEnd.users.get(sessionUserGuid()).avatar);
    }

    @Test
    public void withoutSessionUserEveryChangeFailsAtOnce() {
        // With no session user, the assertions follow the calls without any await, so both
        // failures must be reported at once.
        Session.getInstance().clear();
        Outcome<Void> name = new Outcome<>();
        me.setDisplayName("Ann", name);
        Outcome<Void> reset = new Outcome<>();
        me.reset(reset);
        assertTrue(name.error instanceof IllegalStateException);
        assertTrue(reset.error instanceof IllegalStateException);
    }

    @Test
    public void addedIdentityIsLinkedAndRemovedAgain() {
        // The identity is added as "facebook" but removed as "Facebook", so removal also covers a
        // provider name given in another case.
        IdentityOutcome added = addIdentity("facebook", "fb-" + sessionUserGuid());
        assertEquals(AddUserIdentityObserver.AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY, added.result);
        assertEquals("fb-" + sessionUserGuid(), backEnd.users.get(sessionUserGuid()).identities.get("facebook"));

        Outcome<Void> removed = new Outcome<>();
        me.removeUserIdentity("Facebook", removed);
        removed.await();
        assertNull(removed.error);
        assertFalse(backEnd.users.get(sessionUserGuid()).identities.containsKey("facebook"));
        Outcome<InternalUser> lookup = new Outcome<>();
        UserHelper.getInternalUser("facebook", "fb-" + sessionUserGuid(), lookup);
        lookup.await();
        // After removal the lookup succeeds with null, the no-linked-user path of
        // UserHelper.getInternalUser, rather than failing.
        assertTrue(lookup.done && lookup.error == null && lookup.value == null);
    }

    @Test
    public void conflictResolvedWithCurrentKeepsTheUser() {
        // The other user claims this google id first, so adding it for the session user reports a
        // conflict instead of completing.
        String[] other = otherUserWithIdentity("google", "g-1" + sessionUserGuid());
        String mine = sessionUserGuid();
        IdentityOutcome outcome = addIdentity("google", "g-1" + mine);
        // In a conflict, current is the session user and remote is the user already holding the
        // identity.
        assertEquals(mine, outcome.current.getGuid());
        assertEquals(other[0], outcome.remote.getGuid());
        outcome.resolver.resolve(AddUserIdentityObserver.AddIdentityConflictResolutionStrategy.CURRENT);
        // The result arrives only after resolve is called, so the test waits again.
        waitFor(() -> outcome.result != null);
        assertEquals(AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_CURRENT, outcome.result);
        // CURRENT leaves the session user unchanged.
        assertEquals(mine, sessionUserGuid());
    }

    @Test
    public void conflictResolvedWithRemoteSwitchesAndAuthenticatesAgain() {
        String[] other = otherUserWithIdentity("google", "g-2" + sessionUserGuid());
        IdentityOutcome outcome = addIdentity("google", "g-2" + sessionUserGuid());
        outcome.resolver.resolve(AddUserIdentityObserver.AddIdentityConflictResolutionStrategy.REMOTE);
        waitFor(() -> outcome.result != null);
        assertEquals(AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE, outcome.result);
        assertEquals(other[0], sessionUserGuid());
        // After REMOTE, the session holds the other user's guid and its secret, the part after the
        // colon of the auth string built in otherUser.
        assertEquals(other[1].split(":")[1], Session.getInstance().get(Session.Entity.Type.USER).getSecret());
        // The connection is open again after the switch, which the display-name change below then
        // uses.
        assertTrue(GSWAMPClient.getInstance().isConnected());
        // The new session works: a change now reaches the remote user.
        Outcome<Void> name = new Outcome<>();
        me.setDisplayName("Remote", name);
        name.await();
        assertEquals("Remote", backEnd.users.get(other[0]).displayName);
    }

    @Test
    public void userInfoIsNotAnIdentity() {
        IdentityOutcome outcome = new IdentityOutcome();
        // "user_info" is refused as a provider; the error is checked right after the call, so it
        // must be reported at once.
        me.addUserIdentity(UserIdentity.create("user_info", Collections.singletonMap("display_name", "X")), outcome);
        assertTrue(outcome.error instanceof IllegalArgumentException);
    }

    @Test
    public void resetStartsANewUserAndNeedsAConnection() {
        String before = sessionUserGuid();
        Outcome<Void> reset = new Outcome<>();
        me.reset(reset);
        reset.await();
        assertNull(reset.error);
        // reset yields a new guid that the back end also knows.
        assertNotEquals(before, sessionUserGuid());
        assertTrue(backEnd.users.containsKey(sessionUserGuid()));

        // With the connection dropped, reset fails at once with IllegalStateException and the
        // current user stays in session.
        GSWAMPClient.getInstance().disconnect();
        Outcome<Void> offline = new Outcome<>();
        me.reset(offline);
        assertTrue(offline.error instanceof IllegalStateException);
        assertTrue(Session.getInstance().isUserInSession());
    }

    @Test
    public void followAndUnfollowByUserAndByProviderId() {
        String[] other = otherUserWithIdentity("twitter", "tw-" + sessionUserGuid());
        User target = fetchUser(other[0]);
        // The count is taken before following, so the checks below are relative to whatever the
        // starting value is.
        int following = me.getFollowingCount();

        Outcome<Void> follow = new Outcome<>();
        me.followUser(target, follow);
        follow.await();
        assertEquals(Collections.singletonList(other[0]), backEnd.users.get(sessionUserGuid()).following);
        assertEquals(following + 1, me.getFollowingCount());
        // The fetched target is not fetched again, so following must update this User itself: flag
        // true and followers 0 to 1.
        assertTrue(target.getInternalUser().getRelationshipStatus().isFollowing());
        assertEquals(1, target.getInternalUser().getRelationshipsSummary().getNumberOfFollowers());

        Outcome<Void> unfollow = new Outcome<>();
        // Unfollowing by provider and id reaches the same user as the User object, so the back
        // end's list empties.
        me.unfollowUser("twitter", "tw-" + sessionUserGuid(), unfollow);
        unfollow.await();
        assertNull(unfollow.error);
        assertTrue(backEnd.users.get(sessionUserGuid()).following.isEmpty());
        assertEquals(following, me.getFollowingCount());

        Outcome<Void> followAgain = new Outcome<>();
        me.followUser("twitter", "tw-" + sessionUserGuid(), followAgain);
        followAgain.await();
        assertEquals(Collections.singletonList(other[0]), backEnd.users.get(sessionUserGuid()).following);

        Outcome<Void> followNobody = new Outcome<>();
        // A provider id that no user holds fails with "User not found" instead of succeeding.
        me.followUser("twitter", "nobody", followNobody);
        followNobody.await();
        assertEquals("User not found", followNobody.error.getMessage());
    }

    @Test
    public void followingAndFollowersComeInPages() {
        String mine = sessionUserGuid();
        String[] first = otherUser();
        String[] second = otherUser();
        String[] third = otherUser();
        // The session user follows all three and each follows the session user, in the order
        // first, second, third; the pages below rely on that order.
        for (String[] user : new String[][] {first, second, third}) {
            backEnd.handle("POST", "following", "{\"entity\":\"" + user[0] + "\"}", sessionAuth());
            backEnd.handle("POST", "following", "{\"entity\":\"" + mine + "\"}", user[1]);
        }

        // Offset 1 skips the first user, and count 2 takes the next two.
        assertEquals(List.of(second[0], third[0]), guids(page(true, 1, 2)));
        assertEquals(List.of(first[0]), guids(page(false, 0, 1)));
        // Offset 2 with count 5 returns only third: count caps the page and never pads it.
        assertEquals(List.of(third[0]), guids(page(false, 2, 5)));
    }

    private List<User> page(boolean following, int offset, int count) {
        Outcome<List<User>> page = new Outcome<>();
        if (following) {
            me.getFollowing(offset, count, page);
        } else {
            me.getFollowers(offset, count, page);
        }
        return page.await();
    }

    private static List<String> guids(List<User> users) {
        return users.stream().map(User::getGuid).toList();
    }

    private User fetchUser(String guid) {
        GetUser getUser = new GetUser();
        getUser.guid = guid;
        // Fails the test at once if GetUser does not succeed, before User.userWithInternalUser
        // wraps the result.
        assertTrue(run(getUser));
        return User.userWithInternalUser(getUser.user);
    }

    private String[] otherUserWithIdentity(String provider, String id) {
        String[] other = otherUser();
        // Links the identity through the back end's providers endpoint with the other user's auth,
        // bypassing the SDK.
        backEnd.handle("PUT", "sessions/" + other[0] + "/providers/" + provider,
                "{\"info\":{\"user_id\":\"" + id + "\"},\"entity\":\"user\"}", other[1]);
        return other;
    }

    private IdentityOutcome addIdentity(String provider, String id) {
        IdentityOutcome outcome = new IdentityOutcome();
        Map<String, String> info = Collections.singletonMap("user_id", id);
        me.addUserIdentity(UserIdentity.create(provider, info), outcome);
        // Waits for whichever end comes first: completion, a conflict that hands over a resolver,
        // or an error.
        waitFor(() -> outcome.result != null || outcome.resolver != null || outcome.error != null);
        return outcome;
    }

    /**
     * Records each AddUserIdentityObserver callback in volatile fields that the test thread polls.
     */
    private static class IdentityOutcome implements AddUserIdentityObserver {
        volatile AddIdentityResult result;
        volatile Exception error;
        volatile User current;
        volatile User remote;
        volatile UserIdentityResolver resolver;

        @Override
        public void onComplete(AddIdentityResult addIdentityResult) {
            result = addIdentityResult;
        }

        @Override
        public void onError(Exception exception) {
            error = exception;
        }

        @Override
        public void onConflict(User currentUser, User remoteUser, UserIdentityResolver userIdentityResolver) {
            current = currentUser;
            remote = remoteUser;
            resolver = userIdentityResolver;
        }
    }
}
