package im.getsocial.sdk.core.plugins.utils;

public class PluginUtils {
    /**
     * Who asked for an invite: the app itself, or the invite button of a list of friends.
     */
    public enum Source {
        Developer,
        FriendsList
    }
}
