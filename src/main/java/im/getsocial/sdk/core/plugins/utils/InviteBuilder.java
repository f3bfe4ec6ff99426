/*
 * Gathers the parts of an invite through chained setters. send then looks through PluginManager's
 * invite plugins, hands the invite to the first one whose provider matches, and has a
 * TrackInvitesSent with a fresh random invite id run on the operation worker.
 */
package im.getsocial.sdk.core.plugins.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.JsonArray;

import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackInvitesSent;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.PluginManager;

import java.util.Map;
import java.util.UUID;

/**
 * An invite through the plugin of one provider: send() hands it to the plugin, then records it
 * with the back end.
 */
public class InviteBuilder {
    private final Context context;
    private final String provider;
    /**
     * Any part left unset reaches the plugin as null.
     */
    private String subject;
    private String text;
    private Bitmap image;
    private Map<String, String> referralData;
    private PluginUtils.Source source;

    private InviteBuilder(Context context, String provider) {
        this.context = context;
        this.provider = provider;
    }

    /**
     * The provider must equal a plugin's getProvider exactly, for example "share" for
     * ShareInvitePlugin, or send does nothing.
     */
    public static InviteBuilder construct(Context context, String provider) {
        return new InviteBuilder(context, provider);
    }

    public InviteBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public InviteBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public InviteBuilder setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    public InviteBuilder setReferralData(Map<String, String> referralData) {
        this.referralData = referralData;
        return this;
    }

    public InviteBuilder setSource(PluginUtils.Source source) {
        this.source = source;
        return this;
    }

    public void send() {
        for (InvitePlugin plugin : PluginManager.getInstance().getPluginsForType(context, InvitePlugin.class)) {
            // Only the first match is used, because the return below ends the loop.
            if (plugin.getProvider().equals(provider)) {
                plugin.inviteFriends(context, subject, text, image, referralData, source);

                // The invite is recorded as sent as soon as the plugin returns, whether or not the
                // user finished sharing.
                TrackInvitesSent trackInvitesSent = new TrackInvitesSent();
                trackInvitesSent.provider = provider;
                // A new UUID is made on each send, so two sends from the same builder are recorded
                // as separate invites.
                trackInvitesSent.inviteId = UUID.randomUUID().toString();
                // A share sheet does not tell whom the invite went to.
                trackInvitesSent.inviteUserProviderIds = new JsonArray();
                OperationHandler.getInstance().execute(trackInvitesSent);
                return;
            }
        }
    }
}
