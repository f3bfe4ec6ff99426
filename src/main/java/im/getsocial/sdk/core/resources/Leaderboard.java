/*
 * A leaderboard entity read from its JSON fields: the id, null when absent, and the number of
 * scores, 0 when absent or JSON null.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.entities.Entity;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * A leaderboard of the app.
 */
public class Leaderboard extends Entity {

    public Leaderboard(JsonObject data) {
        super(data);
    }

    public String getId() {
        return GsonHelper.asString(data.get("id"), null);
    }

    public int getScoresCount() {
        return GsonHelper.asInt(data.get("scores_count"), 0);
    }
}
