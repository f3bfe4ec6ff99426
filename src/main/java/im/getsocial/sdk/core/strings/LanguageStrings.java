/*
 * English texts for the SDK's screens, one public, non-final field per text; Localisation hands
 * out a single shared instance. ActivityLikes and ActivityComments take a count through %d.
 * NotificationLike, NotificationComment and NotificationFollow take a user's name through %s. The
 * other texts are used as they are.
 */
package im.getsocial.sdk.core.strings;

/**
 * The texts of the SDK's screens, in English.
 */
public class LanguageStrings {
    public String ActivityTitle = "Activity";
    public String ActivityPostPlaceholder = "Say something...";
    public String ActivityAllNoActivitiesPlaceholderTitle = "No activity yet";
    public String ActivityAllNoActivitiesPlaceholderMessage = "Be the first to post something.";
    /**
     * Formatted with String.format: String.format(ActivityLikes, 3) yields "3 likes".
     */
    public String ActivityLikes = "%d likes";
    public String ActivityComments = "%d comments";
    public String CommentsTitle = "Comments";
    public String CommentsPostPlaceholder = "Write a comment...";
    public String ConnectionLostTitle = "Connection lost";
    public String ConnectionLostMessage = "Check your connection and try again.";
    public String NoInternetConnection = "No internet connection";
    public String GenericErrorOccurred = "Something went wrong, please try again.";
    public String PullDownToRefresh = "Pull down to refresh";
    public String ReleaseToRefresh = "Release to refresh";
    public String PullUpToLoadMore = "Pull up to load more";
    public String ReleaseToLoadMore = "Release to load more";
    public String CancelButton = "Cancel";
    public String PostButton = "Post";
    public String NotificationTitle = "Notifications";
    public String NotificationsNonePlaceholderTitle = "No notifications yet";
    /**
     * String.format(NotificationLike, "Ann") yields "Ann liked your activity".
     */
    public String NotificationLike = "%s liked your activity";
    public String NotificationComment = "%s commented on your activity";
    public String NotificationFollow = "%s started following you";
    public String FollowingTitle = "Following";
    public String FollowersTitle = "Followers";
    public String ShareInviteTitle = "Share";
    public String ChatListTitle = "Chats";
    public String InviteFriends = "Invite friends";
}
