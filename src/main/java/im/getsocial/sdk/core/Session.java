/*
 * Holds process-wide session state in one shared instance: at most one entry per kind, app or
 * user, each with a guid, a secret and a resource, guarded by the instance's monitor, plus named
 * locks and a push token. The in-session checks only ask whether an entry of that kind exists.
 */
package im.getsocial.sdk.core;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * The app and the user that the SDK is signed in as.
 */
public class Session {
    private static final Session instance = new Session();

    /**
     * Keyed by kind, so putting a second entry of one kind replaces the first.
     */
    private final Map<Entity.Type, Entity> entities = new EnumMap<>(Entity.Type.class);
    /**
     * Concurrent so that racing callers get the same lock for a name; locks are never removed.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    private volatile String pushNotificationsToken;

    public static Session getInstance() {
        return instance;
    }

    public synchronized Entity get(Entity.Type type) {
        return entities.get(type);
    }

    public synchronized boolean has(Entity.Type type) {
        return entities.containsKey(type);
    }

    public synchronized void put(Entity.Type type, String guid, String secret, Object resource) {
        entities.put(type, new Entity(guid, secret, resource));
    }

    /**
     * Drops both kinds at once, so afterwards neither isAppInSession nor isUserInSession holds.
     */
    public synchronized void clear() {
        entities.clear();
    }

    public boolean isAppInSession() {
        return has(Entity.Type.APP);
    }

    public boolean isUserInSession() {
        return has(Entity.Type.USER);
    }

    /**
     * Holds the lock of that name; a second thread waits until it is unlocked.
     */
    public void lock(String name) {
        locks.computeIfAbsent(name, new Function<String, ReentrantLock>() {
            @Override
            public ReentrantLock apply(String key) {
                return new ReentrantLock();
            }
        }).lock();
    }

    /**
     * Must follow lock of the same name on the same thread; ReentrantLock throws
     * IllegalMonitorStateException otherwise, and a name never locked has no entry here.
     */
    public void unlock(String name) {
        locks.get(name).unlock();
    }

    public void setPushNotificationsToken(String pushNotificationsToken) {
        this.pushNotificationsToken = pushNotificationsToken;
    }

    public static class Entity {
        public enum Type {
            APP,
            USER
        }

        private final String guid;
        private final String secret;
        private final Object resource;

        Entity(String guid, String secret, Object resource) {
            this.guid = guid;
            this.secret = secret;
            this.resource = resource;
        }

        public String getGuid() {
            return guid;
        }

        public String getSecret() {
            return secret;
        }

        public Object getResource() {
            return resource;
        }

        @Override
        public String toString() {
            return guid;
        }
    }
}
