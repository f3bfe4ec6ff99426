package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.GsonHelper;

/**
 * An activity of a feed or a comment on one.
 */
public class Activity extends CoreEntity {

    public Activity(JsonObject data) {
        super(data);
    }

    public boolean isFeatured() {
        return data.has("featured") && data.get("featured").getAsBoolean();
    }

    public int getNumberOfLikes() {
        return GsonHelper.asInt(data.get("likes_count"), 0);
    }

    public boolean isLikedByMe() {
        return data.has("is_liked") && data.get("is_liked").getAsBoolean();
    }

    public CommentsSummary getCommentsSummary() {
        return new CommentsSummary();
    }

    public class CommentsSummary {
        public int getNumberOfComments() {
            return GsonHelper.asInt(data.get("comments_count"), 0);
        }

        public void setNumberOfComments(int number) {
            data.addProperty("comments_count", number);
        }
    }
}
