/*
 * Wraps the signed-in user, whose data is read from the Session singleton on every call rather
 * than held in the object, and exposes profile, identity, reset and follow operations on it. Each
 * request builds an operation object, attaches an anonymous OperationObserver that turns the
 * operation's outcome into the caller's callback, and hands it to the OperationHandler singleton.
 * Profile setters and identity add or remove all travel as UpdateAuthenticationInfo requests.
 * Follow and unfollow consult the cached relationship status first, send a ToggleFollow, and then
 * patch cached counts and status locally. Follower and following lists are paged through
 * GetCoreEntityList.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.operations.ToggleFollow;
import im.getsocial.sdk.core.operations.UpdateAuthenticationInfo;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.CommunicationExceptionUtil;
import im.getsocial.sdk.core.util.UserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Current user, representing the logged in user.
 */
public class CurrentUser extends User {

    /**
     * Maps {@link OperationVoidCallback} results to the onComplete/onError callbacks.
     */
    @Deprecated
    public static abstract class UpdateUserInfoObserver implements OperationVoidCallback {
        /**
         * Called from onSuccess, so subclasses that implement it receive every successful result
         * of the void callback.
         */
        public abstract void onComplete();

        /**
         * Called from onFailure with the same exception the operation reported, unchanged.
         */
        public abstract void onError(Exception exception);

        @Override
        public void onSuccess() {
            onComplete();
        }

        @Override
        public void onFailure(Exception exception) {
            onError(exception);
        }
    }

    protected CurrentUser(InternalUser internalUser) {
        super(internalUser);
    }

    /**
     * Looks the user up in the Session on each call, so after Session.clear() in reset this
     * returns null until a new USER entity is stored; a session entity of another resource type
     * would fail the cast.
     */
    @Override
    protected InternalUser getInternalUser() {
        Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
        return user == null ? null : (InternalUser) user.getResource();
    }

    /**
     * Guard used by the mutating public methods: when it is false they report an
     * IllegalStateException and send nothing.
     */
    private boolean isInternalUserValid() {
        return getInternalUser() != null;
    }

    /**
     * <p>Sets the user avatar URL.</p>
     */
    public void setAvatarUrl(final String url, final OperationVoidCallback callback) {
        // With a null callback the missing-user case returns silently; every later callback use
        // here is null-checked too, so callback is optional for this setter.
        if (!isInternalUserValid()) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("User missing for setting avatar"));
            }
            return;
        }

        Map<String, String> userInfoValues = new HashMap<>();
        userInfoValues.put("avatar", url);
        // The token is the secret of the session's USER entity; the guard above is what keeps this
        // lookup from returning null.
        userInfoValues.put("token", Session.getInstance().get(Session.Entity.Type.USER).getSecret());

        // Profile fields travel as an identity under the reserved "user_info" provider, which is
        // why addUserIdentity refuses that provider and profile data can only change through these
        // setters.
        UserIdentity identity = UserIdentity.create("user_info", userInfoValues);
        UpdateAuthenticationInfo operation = new UpdateAuthenticationInfo(identity);

        // This setter passes true to the observer constructor while setDisplayName and
        // addUserIdentity pass false; keep that difference when editing either.
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                // The server's error message and code are read back from the operation and
                // wrapped, so callers can inspect the code on the GetSocialApiException.
                if (callback != null) {
                    callback.onFailure(
                        new GetSocialApiException(((UpdateAuthenticationInfo) operationBase).getErrorMessage(),
                            ((UpdateAuthenticationInfo) operationBase).getErrorCode()));
                }
            }
        });
        // Profile and identity updates go through execute, while reset, lookups and follow toggles
        // go through sendOperation; the two entry points are not interchangeable here.
        OperationHandler.getInstance().execute(operation);
    }

    /**
     * <p>Sets the user display name.</p>
     */
    public void setDisplayName(String displayName, final OperationVoidCallback callback) {
        if (!isInternalUserValid()) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("User missing for setting display name"));
            }
            return;
        }
        // Same request shape as setAvatarUrl, with the value under "display_name" instead of
        // "avatar".
        Map<String, String> userInfoValues = new HashMap<>();
        userInfoValues.put("display_name", displayName);
        userInfoValues.put("token", Session.getInstance().get(Session.Entity.Type.USER).getSecret());

        UserIdentity identity = UserIdentity.create("user_info", userInfoValues);
        UpdateAuthenticationInfo operation = new UpdateAuthenticationInfo(identity);

        operation.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                if (callback != null) {
                    callback.onFailure(
                        new GetSocialApiException(((UpdateAuthenticationInfo) operationBase).getErrorMessage(),
                            ((UpdateAuthenticationInfo) operationBase).getErrorCode()));
                }
            }
        });
        OperationHandler.getInstance().execute(operation);
    }

    /**
     * <p>Sets the provided identity to user. The "user_info" provider is not allowed here.</p>
     */
    public void addUserIdentity(final UserIdentity identity, final AddUserIdentityObserver callback) {
        // Failures here go to onError of AddUserIdentityObserver, not onFailure, because this
        // method takes a different callback type from the setters.
        if (!isInternalUserValid()) {
            if (callback != null) {
                callback.onError(new IllegalStateException("User missing for adding user identity"));
            }
            return;
        }

        // Rejecting "user_info" keeps generic identity additions from overwriting profile fields;
        // identity must be non-null because getProvider is called on it directly.
        if (identity.getProvider().equals("user_info")) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("Provider user_info" +  "not allowed"));
            }
            return;
        }

        UpdateAuthenticationInfo operation = new UpdateAuthenticationInfo(identity);
        // The callback is also handed to the operation itself, in addition to the onComplete and
        // onError calls made from the observer below.
        operation.setAddUserIdentityObserver(callback);
        operation.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                if (callback != null) {
                    // The result is read from the finished operation, so it is only available
                    // inside onSuccess.
                    AddUserIdentityObserver.AddIdentityResult result = ((UpdateAuthenticationInfo) operationBase).getAddIdentityResult();
                    callback.onComplete(result);
                }
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                if (callback != null) {
                    callback.onError(
                        new GetSocialApiException(((UpdateAuthenticationInfo) operationBase).getErrorMessage(),
                            ((UpdateAuthenticationInfo) operationBase).getErrorCode()));
                }
            }
        });
        OperationHandler.getInstance().execute(operation);
    }

    /**
     * <p>Removes the identity of the provided provider from current user.</p>
     */
    public void removeUserIdentity(final String provider, final OperationVoidCallback callback) {
        if (!isInternalUserValid()) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("User missing for removing user identity"));
            }
            return;
        }
        // The provider-only constructor builds the removal request; no identity values or token
        // are attached here.
        UpdateAuthenticationInfo operation = new UpdateAuthenticationInfo(provider);
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                // Unlike the setters, the wrapped server error is passed through guessException
                // before delivery, so callers may receive a different exception type than
                // GetSocialApiException.
                GetSocialApiException exception =
                    new GetSocialApiException(((UpdateAuthenticationInfo) operationBase).getErrorMessage(), ((UpdateAuthenticationInfo) operationBase).getErrorCode());
                if (callback != null) {
                    callback.onFailure(CommunicationExceptionUtil.guessException(exception));
                }
            }
        });
        OperationHandler.getInstance().execute(operation);
    }

    /**
     * <p>Resets the GetSocial user: clears the session, disconnects and authenticates again.</p>
     */
    public void reset(final OperationVoidCallback callback) {

        if (!isInternalUserValid()) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("User missing for reset"));
            }
            return;
        }

        // Reset needs a live WAMP connection; without one it fails before touching the session,
        // leaving the current user intact.
        if (!GSWAMPClient.getInstance().isConnected()) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("Cannot reset user if not currently connected"));
            }
            return;
        }

        // The order matters: the session is cleared first, so getInternalUser returns null from
        // here on, then the connection is dropped, and AuthenticateWAMP builds a new session; if
        // authentication fails, nothing shown restores the cleared user.
        Session.getInstance().clear();
        GSWAMPClient.getInstance().disconnect();

        final AuthenticateWAMP operation = new AuthenticateWAMP();
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                if (callback != null) {
                    // No operation details are forwarded; the caller gets guessException applied
                    // to a fixed generic exception.
                    callback.onFailure(CommunicationExceptionUtil.guessException(new Exception("Operation failed")));
                }
            }
        });
        OperationHandler.getInstance().sendOperation(operation);
    }

    /**
     * Uses the cached relationship status: if it already says following, success is reported at
     * once and no request is sent. callback is invoked without null checks, so it must be non-null
     * in all follow methods.
     */
    public void followUser(final User user, final OperationVoidCallback callback) {
        if (!user.getInternalUser().getRelationshipStatus().isFollowing()) {
            setFollowUser(user.getGuid(), true, new OperationVoidCallback() {
                @Override
                public void onSuccess() {
                    // The followed user's cached status is updated only after the server
                    // confirmed, so a failed request leaves the local state as it was.
                    user.getInternalUser().updateAfterFollow();
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onFailure(e);
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    public void followUser(String provider, final String userId, final OperationVoidCallback callback) {
        // The provider user id is first resolved to an internal user, then followed through the
        // User overload. A lookup that finds no user is reported as a failure.
        UserHelper.getInternalUser(provider, userId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser internalUser) {
                if (internalUser != null) {
                    followUser(User.userWithInternalUser(internalUser), callback);
                } else {
                    callback.onFailure(new Exception("User not found"));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Mirror of followUser: when the cached status says not following, success is reported without
     * any request.
     */
    public void unfollowUser(final User user, final OperationVoidCallback callback) {
        if (user.getInternalUser().getRelationshipStatus().isFollowing()) {
            setFollowUser(user.getGuid(), false, new OperationVoidCallback() {
                @Override
                public void onSuccess() {
                    // Local status change happens only on server success, matching the follow
                    // path.
                    user.getInternalUser().updateAfterUnfollow();
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onFailure(e);
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Same lookup-then-delegate flow as the provider overload of followUser; a null lookup result
     * becomes a "User not found" failure.
     */
    public void unfollowUser(String provider, final String userId, final OperationVoidCallback callback) {
        UserHelper.getInternalUser(provider, userId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser internalUser) {
                if (internalUser != null) {
                    unfollowUser(User.userWithInternalUser(internalUser), callback);
                } else {
                    callback.onFailure(new Exception("User not found"));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * offset and count are passed unchanged into the list request; getFollowers below differs only
     * in the list type.
     */
    public void getFollowing(int offset, int count, OperationCallback<List<User>> callback) {
        getUsers(offset, count, GetCoreEntityList.EntityListType.FOLLOWING, callback);
    }

    public void getFollowers(int offset, int count, OperationCallback<List<User>> callback) {
        getUsers(offset, count, GetCoreEntityList.EntityListType.FOLLOWERS, callback);
    }

    /**
     * Both counts come from the cached relationships summary, so they include local adjustments
     * made by updateFollowingCountLocally rather than a fresh server value; they require a user in
     * the session.
     */
    int getFollowersCount() {
        return getInternalUser().getRelationshipsSummary().getNumberOfFollowers();
    }

    int getFollowingCount() {
        return getInternalUser().getRelationshipsSummary().getNumberOfFollowed();
    }

    /**
     * Answers synchronously from cached state through the callback, with no request.
     */
    void isFollowingUser(final User user, final OperationCallback<Boolean> callback) {
        callback.onSuccess(user.getInternalUser().getRelationshipStatus().isFollowing());
    }

    /**
     * Fetches the user by guid with a GetUser request, so the answer reflects server state rather
     * than a cached User object.
     */
    void isFollowingUserInternal(String userId, final OperationCallback<Boolean> callback) {
        getUser(userId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser internalUser) {
                callback.onSuccess(internalUser.getRelationshipStatus().isFollowing());
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Looks the user up by provider and provider id through UserHelper, then reads the following
     * flag from the returned user.
     */
    void isFollowingUserOnProvider(String provider, final String userId, final OperationCallback<Boolean> callback) {
        UserHelper.getInternalUser(provider, userId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser internalUser) {
                callback.onSuccess(internalUser.getRelationshipStatus().isFollowing());
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Returns the cached follower flag directly instead of through a callback, unlike the other
     * relationship queries.
     */
    boolean isFollowedByUser(final User user) {
        return user.getInternalUser().getRelationshipStatus().isFollower();
    }

    void isFollowedByUserInternal(String userId, final OperationCallback<Boolean> callback) {
        getUser(userId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser internalUser) {
                callback.onSuccess(internalUser.getRelationshipStatus().isFollower());
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    void isFollowedByUserOnProvider(String provider, final String userId, final OperationCallback<Boolean> callback) {
        UserHelper.getInternalUser(provider, userId, new OperationCallback<InternalUser>() {
            @Override
            public void onSuccess(InternalUser internalUser) {
                callback.onSuccess(internalUser.getRelationshipStatus().isFollower());
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Two-step lookup: a GetGuid request resolves the provider id to a guid, and its success
     * handler then issues the guid-based GetUser request below.
     */
    private void getUser(final String id, String provider, final OperationCallback<InternalUser> callback) {
        final GetGuid getGuid = new GetGuid();
        getGuid.id = id;
        getGuid.provider = provider;
        getGuid.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                // The guid is read from the GetGuid object's field after it completes, which is
                // why getGuid is declared final and captured.
                getUser(getGuid.guid, callback);
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                // Server error details are dropped; callers only see a fixed message.
                callback.onFailure(new Exception("Could not retrieve user"));
            }
        });
        OperationHandler.getInstance().sendOperation(getGuid);
    }

    private void getUser(final String userId, final OperationCallback<InternalUser> callback) {
        final GetUser getUser = new GetUser();
        getUser.guid = userId;
        getUser.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                // The fetched user is read from the operation's field after completion, since the
                // observer receives only the OperationBase.
                callback.onSuccess(getUser.user);
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                callback.onFailure(new Exception("Could not retrieve user"));
            }
        });
        OperationHandler.getInstance().sendOperation(getUser);
    }

    /**
     * isFollowed is the negation of the requested action: following sends isFollowed false,
     * unfollowing sends isFollowed true.
     */
    void setFollowUser(final String userId, final boolean follow, final OperationVoidCallback callback) {
        ToggleFollow toggleFollow = new ToggleFollow();
        toggleFollow.entity = userId;
        toggleFollow.isFollowed = !follow;
        toggleFollow.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                // The local count is changed before the callback runs, so code inside onSuccess
                // already sees the new number.
                updateFollowingCountLocally(follow);
                callback.onSuccess();
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                // Failure text only says which direction failed; no server code is forwarded.
                String error = follow
                    ? "Could not follow user"
                    : "Could not unfollow user";
                callback.onFailure(new Exception(error));
            }
        });
        OperationHandler.getInstance().sendOperation(toggleFollow);
    }

    /**
     * Adjusts the cached following count by one without a server round trip: 10 with increase
     * becomes 11, and 0 with decrease becomes -1 since there is no lower bound.
     */
    private void updateFollowingCountLocally(boolean increase) {
        int following = getInternalUser().getRelationshipsSummary().getNumberOfFollowed();
        if (increase) {
            following++;
        } else {
            following--;
        }
        // The count is read via getNumberOfFollowed and written via setNumberOfFollowing on the
        // same summary object.
        getInternalUser().getRelationshipsSummary().setNumberOfFollowing(following);
    }

    /**
     * Builds a paged list request for the current session user's guid, so a user must be present
     * in the session.
     */
    private void getUsers(int offset, int count, GetCoreEntityList.EntityListType type, final OperationCallback<List<User>> callback) {
        final GetCoreEntityList getCoreEntityList = new GetCoreEntityList();
        getCoreEntityList.list = type;
        getCoreEntityList.guid = getInternalUser().getGuid();
        getCoreEntityList.offset = offset;
        getCoreEntityList.count = count;
        getCoreEntityList.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                List<User> users = new ArrayList<>();
                // Each returned entity is cast to InternalUser and wrapped in a new User, keeping
                // server order; an empty result yields an empty list, not a failure.
                for (CoreEntity coreEntity : getCoreEntityList.coreEntities) {
                    users.add(User.userWithInternalUser((InternalUser) coreEntity));
                }
                callback.onSuccess(users);
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                // Server error details are dropped here as well; callers only receive a generic
                // exception.
                callback.onFailure(new Exception("Cannot retrieve user"));
            }
        });
        OperationHandler.getInstance().sendOperation(getCoreEntityList);
    }
}
