/*
 * Builds the activities feed view, optionally scoped to a group and a set of tags, and carries
 * those two settings through JSON so a builder can be rebuilt from its serialized form. When
 * content is requested it creates the Activities view, applies any title, and passes it to the
 * listener. If an action-perform listener is registered, delivery waits for its finalizer, and a
 * refusal delivers null instead of the view.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.Activities;
import im.getsocial.sdk.core.util.GsonHelper;

public class ActivitiesViewBuilder extends ViewBuilder {

    private String group;
    private String[] tags;

    public static ActivitiesViewBuilder construct() {
        return new ActivitiesViewBuilder();
    }

    /**
     * The tags array is kept by reference, not copied, and it only takes effect when group is
     * non-null.
     */
    public static ActivitiesViewBuilder construct(String group, String[] tags) {
        ActivitiesViewBuilder builder = new ActivitiesViewBuilder();
        builder.group = group;
        builder.tags = tags;
        return builder;
    }

    protected ActivitiesViewBuilder() {
    }

    @Override
    public ActivitiesViewBuilder setTitle(final String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onSerialize(JsonObject jsonObject) {
        super.onSerialize(jsonObject);
        GsonHelper.putOptProperty(jsonObject, "group", group);
        // The "tags" key is written only for a non-null array, so a builder without tags
        // serializes with no "tags" entry at all.
        if (tags != null) {
            JsonArray tagArray = new JsonArray();
            for (String tag : tags) {
                tagArray.add(tag);
            }
            jsonObject.add("tags", tagArray);
        }
    }

    @Override
    public void onDeserialize(JsonObject jsonObject) {
        super.onDeserialize(jsonObject);
        group = GsonHelper.asString(jsonObject.get("group"), null);
        // If "tags" is absent, the field keeps whatever value it already had rather than being
        // cleared; each element must be readable as a string.
        JsonArray tags = jsonObject.getAsJsonArray("tags");
        if (tags != null) {
            this.tags = new String[tags.size()];
            for (int i = 0; i < this.tags.length; ++i) {
                this.tags[i] = tags.get(i).getAsString();
            }
        }
    }

    @Override
    protected void getContentView(Context context, final OnContentViewListener onContentViewListener) {
        final Activities activities;

        // Tags are ignored unless a group is set; for group "news" and tags {"a","b"} the view
        // gets joinedTags "a,b", and with null tags it gets null.
        if (group != null) {
            String joinedTags = null;
            if (tags != null) {
                joinedTags = TextUtils.join(",", tags);
            }
            activities = new Activities(context, group, joinedTags);
        } else {
            activities = new Activities(context);
        }

        if (getTitle() != null) {
            activities.setTitle(getTitle());
        }

        // With a listener, the view reaches onContentViewListener only once the finalizer is
        // called: canContinue true passes the view, false passes null.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_ACTIVITIES, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean canContinue) {
                    if (canContinue) {
                        onContentViewListener.onContentView(activities);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(activities);
        }
    }
}
