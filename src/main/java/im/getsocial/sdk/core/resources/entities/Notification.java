package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Tells the user that another user liked or commented on their activity ("like", "comment"), or
 * follows them ("follow").
 */
public class Notification extends Entity {

    public Notification(JsonObject data) {
        super(data);
    }

    public String getType() {
        return GsonHelper.asString(data.get("type"), null);
    }

    public InternalUser getActor() {
        return (InternalUser) Entity.getEntity(data.getAsJsonObject("actor"));
    }

    public boolean isRead() {
        return "read".equals(GsonHelper.asString(data.get("status"), null));
    }

    public void setRead() {
        data.addProperty("status", "read");
    }
}
