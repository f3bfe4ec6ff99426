package im.getsocial.sdk.core;

/**
 * Hears how adding an identity to the current user ends, and decides a conflict with the user that
 * already holds it.
 */
public interface AddUserIdentityObserver {
    enum AddIdentityResult {
        SUCCESSFULLY_ADDED_IDENTITY,
        CONFLICT_WAS_RESOLVED_WITH_CURRENT,
        CONFLICT_WAS_RESOLVED_WITH_REMOTE
    }

    enum AddIdentityConflictResolutionStrategy {
        CURRENT,
        REMOTE
    }

    interface UserIdentityResolver {
        void resolve(AddIdentityConflictResolutionStrategy resolutionStrategy);
    }

    void onComplete(AddIdentityResult addIdentityResult);

    void onError(Exception exception);

    void onConflict(User currentUser, User remoteUser, UserIdentityResolver resolver);
}
