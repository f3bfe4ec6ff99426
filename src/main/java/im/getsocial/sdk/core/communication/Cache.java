/*
 * Keeps response bodies in one process-wide map, keyed by the URL alone when there is no request
 * body and by URL, a newline and the body otherwise; Communication both reads and writes it.
 */
package im.getsocial.sdk.core.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Response bodies kept in memory, by URL and request body.
 */
public class Cache {
    private static final Cache instance = new Cache();

    private final Map<String, byte[]> entries = new ConcurrentHashMap<>();

    public static Cache getInstance() {
        return instance;
    }

    public void cache(String url, String requestBody, byte[] body) {
        entries.put(key(url, requestBody), body);
    }

    byte[] get(String url, String requestBody) {
        return entries.get(key(url, requestBody));
    }

    private static String key(String url, String requestBody) {
        return requestBody == null ? url : url + "\n" + requestBody;
    }
}
