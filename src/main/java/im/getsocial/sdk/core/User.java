/*
 * Wraps an InternalUser and exposes part of it to apps: getGuid reads through the wrapped object,
 * and serialize writes guid, display name and avatar URL as one compact JSON object string.
 */
package im.getsocial.sdk.core;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * A user of the app, as apps see it.
 */
public class User {
    private final InternalUser internalUser;

    public User(InternalUser internalUser) {
        this.internalUser = internalUser;
    }

    public static User userWithInternalUser(InternalUser internalUser) {
        return new User(internalUser);
    }

    protected InternalUser getInternalUser() {
        return internalUser;
    }

    public String getGuid() {
        return getInternalUser().getGuid();
    }

    /**
     * Built anew on each call, so it reflects the wrapped user's current values.
     */
    public String serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("guid", getGuid());
        json.addProperty("displayName", getInternalUser().getDisplayName());
        json.addProperty("avatarUrl", getInternalUser().getAvatarUrl());
        return json.toString();
    }
}
