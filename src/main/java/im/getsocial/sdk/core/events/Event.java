package im.getsocial.sdk.core.events;

/**
 * What the SDK's parts tell each other through the {@link Bus}.
 */
public class Event {
    public enum Type {
        ACTIVITY_ON_PAUSE,
        ACTIVITY_ON_RESUME,
        REFRESH_ACTIVITIES
    }
}
