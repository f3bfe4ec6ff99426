/*
 * Invites through Android's share chooser: a plain-text ACTION_SEND that carries the subject and
 * text, under the localised share title.
 */
package im.getsocial.sdk.core.plugins;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.Map;

/**
 * The SDK's own invite: Android's share sheet with the subject and text, for any app that takes
 * text.
 */
public class ShareInvitePlugin implements InvitePlugin {

    @Override
    public String getProvider() {
        return "share";
    }

    @Override
    public String getTitle() {
        return Localisation.getLanguageStrings().ShareInviteTitle;
    }

    @Override
    public String getImageUrl() {
        // The invite row shows no image for this plugin.
        return null;
    }

    @Override
    public void inviteFriends(Context context, String subject, String text, Bitmap image, Map<String, String> referralData, PluginUtils.Source source) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, getTitle());
        // Needed because the context may not be an activity, and starting an activity from such a
        // context requires a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
