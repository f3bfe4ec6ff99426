/*
 * Gathers invite subject, text, image URI and referral data, round-trips them through JSON, and
 * builds a SmartInvite view from them. When content is requested, the image is read from its URI
 * through the ContentResolver on the calling thread before the view is created. The source comes
 * from construct, but a deserialized builder is always marked as Developer. As in the other
 * builders, a registered action-perform listener decides whether the listener gets the view or
 * null.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.SmartInvite;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SmartInviteViewBuilder extends ViewBuilder {

    private static final String TAG = "SmartInviteViewBuilder";

    private String subject;
    private String text;
    private String imageUriString;
    /**
     * Held by reference, so later changes to the caller's map show up in this builder.
     */
    private Map<String, String> referralData;

    /**
     * Set by construct; the protected constructor alone leaves it null until onDeserialize forces
     * Developer.
     */
    private PluginUtils.Source source;

    public static SmartInviteViewBuilder construct(final PluginUtils.Source source) {
        SmartInviteViewBuilder smartInviteBuilder = new SmartInviteViewBuilder();
        smartInviteBuilder.source = source;

        return smartInviteBuilder;
    }

    protected SmartInviteViewBuilder() {
    }

    public SmartInviteViewBuilder setSubject(final String subject) {
        this.subject = subject;
        return this;
    }

    public SmartInviteViewBuilder setText(final String text) {
        this.text = text;
        return this;
    }

    public SmartInviteViewBuilder setImageUrl(final String imageUriString) {
        this.imageUriString = imageUriString;
        return this;
    }

    public SmartInviteViewBuilder setReferralData(Map<String, String> referralData) {
        this.referralData = referralData;
        return this;
    }

    @Override
    public SmartInviteViewBuilder setTitle(final String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onSerialize(JsonObject jsonObject) {
        super.onSerialize(jsonObject);
        // Gson's addProperty stores a null string as JSON null, so these three keys are always
        // present, while referralData is omitted when null.
        jsonObject.addProperty("subject", subject);
        jsonObject.addProperty("text", text);
        jsonObject.addProperty("image", imageUriString);

        if (referralData != null) {
            jsonObject.add("referralData", Utilities.mapToJsonObject(referralData));
        }
    }

    @Override
    public void onDeserialize(JsonObject jsonObject) {
        super.onDeserialize(jsonObject);
        // The source is not part of the serialized form, so every deserialized builder reports
        // Developer regardless of how the original was constructed.
        source = PluginUtils.Source.Developer;
        subject = GsonHelper.asString(jsonObject.get("subject"), null);
        text = GsonHelper.asString(jsonObject.get("text"), null);
        imageUriString = GsonHelper.asString(jsonObject.get("image"), null);

        // Without a "referralData" key the existing map is kept, not reset to null.
        if (jsonObject.has("referralData")) {
            referralData = Utilities.jsonObjectToMap(jsonObject.getAsJsonObject("referralData"));
        }
    }

    @Override
    protected void getContentView(Context context, final OnContentViewListener onContentViewListener) {
        Bitmap bitmap = null;
        // Try-with-resources closes the stream. An IOException, including a missing file, is only
        // logged and leaves bitmap null, and decodeStream also returns null for undecodable data.
        // Either way the invite is still built, just without an image.
        if (imageUriString != null) {
            ContentResolver cr = context.getContentResolver();
            try (InputStream stream = cr.openInputStream(Uri.parse(imageUriString))) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException exception) {
                Log.w(TAG, "Could not load the selected image - " + exception.toString());
            }
        }

        // bitmap and referralData may both be null here.
        final SmartInvite smartInvite = new SmartInvite(context, subject, text, bitmap, referralData, source);

        if (getTitle() != null) {
            smartInvite.setTitle(getTitle());
        }

        // canContinue false from the finalizer sends null instead of the invite view.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_SMART_INVITES, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean canContinue) {
                    if (canContinue) {
                        onContentViewListener.onContentView(smartInvite);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(smartInvite);
        }
    }
}
