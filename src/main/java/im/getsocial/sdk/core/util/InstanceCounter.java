/*
 * Tracks instances per name through weak references, so counting keeps nothing alive. Each
 * addReference drops references the garbage collector has already cleared, records the new
 * instance and logs how many remain. The synchronized method guards the shared map.
 */
package im.getsocial.sdk.core.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Counts the live instances of the SDK's heavy objects, to tell leaks apart in the log.
 */
public class InstanceCounter {
    private static final Map<String, List<WeakReference<Object>>> references = new HashMap<>();

    public static synchronized void addReference(String name, Object instance) {
        List<WeakReference<Object>> list = references.get(name);
        if (list == null) {
            list = new ArrayList<>();
            references.put(name, list);
        }
        // Pruning happens only here, so the logged count is exact at the moment of each call.
        for (Iterator<WeakReference<Object>> it = list.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        list.add(new WeakReference<>(instance));
        Log.d("InstanceCounter", name + ": " + list.size() + " alive");
    }
}
