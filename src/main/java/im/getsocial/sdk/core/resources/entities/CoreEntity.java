package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

/**
 * An entity that can be followed or liked: a user or an activity.
 */
public abstract class CoreEntity extends Entity {
    protected CoreEntity(JsonObject data) {
        super(data);
    }
}
