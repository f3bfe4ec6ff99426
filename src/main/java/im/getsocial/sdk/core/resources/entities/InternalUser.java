package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.GsonHelper;

/**
 * A user as the back end sends it; the relationship fields are relative to the session user.
 */
public class InternalUser extends CoreEntity {

    public InternalUser(JsonObject data) {
        super(data);
    }

    public String getDisplayName() {
        return GsonHelper.asString(data.get("display_name"), null);
    }

    public String getAvatarUrl() {
        return GsonHelper.asString(data.get("avatar"), null);
    }

    public RelationshipStatus getRelationshipStatus() {
        return new RelationshipStatus();
    }

    public RelationshipsSummary getRelationshipsSummary() {
        return new RelationshipsSummary();
    }

    /**
     * The session user now follows this user, who so has one follower more.
     */
    public void updateAfterFollow() {
        data.addProperty("is_following", true);
        data.addProperty("followers_count", getRelationshipsSummary().getNumberOfFollowers() + 1);
    }

    public void updateAfterUnfollow() {
        data.addProperty("is_following", false);
        data.addProperty("followers_count", getRelationshipsSummary().getNumberOfFollowers() - 1);
    }

    public class RelationshipStatus {
        public boolean isFollowing() {
            return data.has("is_following") && data.get("is_following").getAsBoolean();
        }

        public boolean isFollower() {
            return data.has("is_follower") && data.get("is_follower").getAsBoolean();
        }
    }

    public class RelationshipsSummary {
        public int getNumberOfFollowers() {
            return GsonHelper.asInt(data.get("followers_count"), 0);
        }

        public int getNumberOfFollowed() {
            return GsonHelper.asInt(data.get("followed_count"), 0);
        }

        /**
         * Writes the number of users this user follows, the one getNumberOfFollowed() reads.
         */
        public void setNumberOfFollowing(int number) {
            data.addProperty("followed_count", number);
        }
    }
}
