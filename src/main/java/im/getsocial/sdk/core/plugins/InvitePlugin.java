package im.getsocial.sdk.core.plugins;

import android.content.Context;
import android.graphics.Bitmap;

import im.getsocial.sdk.core.plugins.utils.PluginUtils;

import java.util.Map;

/**
 * A way to invite friends, shown as a row of the smart invite page.
 */
public interface InvitePlugin {
    /**
     * The name the back end records invites under.
     */
    String getProvider();

    String getTitle();

    /**
     * The row's image, or null for none.
     */
    String getImageUrl();

    /**
     * Sends the invite with what the app gave; the source tells which page asked.
     */
    void inviteFriends(Context context, String subject, String text, Bitmap image, Map<String, String> referralData, PluginUtils.Source source);
}
