package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.resources.LeaderboardScore;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * A resource of the back end. On the wire one entity is {"<type>": {"data": {...fields...}}}.
 */
public abstract class Entity {
    protected final JsonObject data;

    protected Entity(JsonObject data) {
        this.data = data;
    }

    public String getGuid() {
        return GsonHelper.asString(data.get("guid"), null);
    }

    /**
     * Builds the entity of the type key that the object holds, or returns null when it holds none.
     */
    public static Entity getEntity(JsonObject json) {
        if (json.has("user")) {
            return new InternalUser(fields(json, "user"));
        } else if (json.has("activity")) {
            return new Activity(fields(json, "activity"));
        } else if (json.has("leaderboard")) {
            return new Leaderboard(fields(json, "leaderboard"));
        } else if (json.has("notification")) {
            return new Notification(fields(json, "notification"));
        } else if (json.has("leaderboard_score")) {
            return new LeaderboardScore(fields(json, "leaderboard_score"));
        }
        return null;
    }

    private static JsonObject fields(JsonObject json, String type) {
        return json.getAsJsonObject(type).getAsJsonObject("data");
    }
}
