package im.getsocial.sdk.core.plugins;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The plugins the SDK offers: for now its own share invite.
 */
public class PluginManager {
    private static final PluginManager instance = new PluginManager();

    private final List<Object> plugins = new ArrayList<Object>(Arrays.asList(new ShareInvitePlugin()));

    public static PluginManager getInstance() {
        return instance;
    }

    /**
     * The plugins of the type, in the order they were added.
     */
    public <T> List<T> getPluginsForType(Context context, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object plugin : plugins) {
            if (type.isInstance(plugin)) {
                found.add(type.cast(plugin));
            }
        }
        return found;
    }
}
