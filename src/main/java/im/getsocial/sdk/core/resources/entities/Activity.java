/*
 * An activity entity whose likes, like flag and comment count are read from and written into the
 * same JSON object, so every later getter sees a change. Missing flags read as false and missing
 * counts as 0.
 */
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

    /**
     * Marks whether the session user likes it, and counts the like.
     */
    public void setLikedByMe(boolean liked) {
        // Only a real change touches the count, so two calls with true add one like, not two: 3
        // likes, not liked, then setLikedByMe(true) gives 4 and liked.
        if (liked != isLikedByMe()) {
            data.addProperty("likes_count", getNumberOfLikes() + (liked ? 1 : -1));
            data.addProperty("is_liked", liked);
        }
    }

    public String getText() {
        return GsonHelper.asString(data.get("text"), null);
    }

    public String getImageUrl() {
        return GsonHelper.asString(data.get("image"), null);
    }

    public InternalUser getAuthor() {
        return (InternalUser) Entity.getEntity(data.getAsJsonObject("author"));
    }

    public CommentsSummary getCommentsSummary() {
        return new CommentsSummary();
    }

    /**
     * An inner class, so it reads and writes the enclosing activity's JSON; each summary is a live
     * view, not a copy.
     */
    public class CommentsSummary {
        public int getNumberOfComments() {
            return GsonHelper.asInt(data.get("comments_count"), 0);
        }

        public void setNumberOfComments(int number) {
            data.addProperty("comments_count", number);
        }
    }
}
