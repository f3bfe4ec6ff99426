/*
 * One leaderboard entry read from its JSON fields. The user is built from the nested "user" object
 * through Entity.getEntity. Score and rank are each 0 when missing or JSON null.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.entities.Entity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * One user's score on a leaderboard, with its rank.
 */
public class LeaderboardScore extends Entity {

    public LeaderboardScore(JsonObject data) {
        super(data);
    }

    public InternalUser getUser() {
        return (InternalUser) Entity.getEntity(data.getAsJsonObject("user"));
    }

    public int getScore() {
        return GsonHelper.asInt(data.get("score"), 0);
    }

    public int getRank() {
        return GsonHelper.asInt(data.get("rank"), 0);
    }
}
