package im.getsocial.sdk.core;

import java.util.Map;

/**
 * An identity of the user at an auth provider, with what the provider tells of it (user_id, ...).
 */
public class UserIdentity {
    private final String provider;
    private final Map<String, String> info;

    private UserIdentity(String provider, Map<String, String> info) {
        this.provider = provider;
        this.info = info;
    }

    public static UserIdentity create(String provider, Map<String, String> info) {
        return new UserIdentity(provider, info);
    }

    public String getProvider() {
        return provider;
    }

    public Map<String, String> getInfo() {
        return info;
    }
}
