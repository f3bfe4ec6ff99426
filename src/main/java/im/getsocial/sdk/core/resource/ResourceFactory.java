/*
 * Holds an ordered list of entities of one class. The list is filled either by hand or from a
 * reply's "data" member. The parsing constructor accepts "data" as a single entity object or as an
 * array of them. It builds each element through Entity.getEntity and rejects the whole reply with
 * ParsingException if any element is not of the requested class. After construction the list is
 * changed in place by add, clear, prepend, append and reverse, and read through get, size and
 * iteration.
 */
package im.getsocial.sdk.core.resource;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.entities.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of resources of one type, read from a reply's "data": one entity or a list.
 */
public class ResourceFactory<T> implements Iterable<T> {
    private final Class<T> type;
    private final List<T> resources = new ArrayList<>();

    public ResourceFactory(Class<T> type) {
        this.type = type;
    }

    public ResourceFactory(Class<T> type, JsonObject reply) throws ParsingException {
        this(type);
        JsonElement data = reply == null ? null : reply.get("data");
        // A reply such as {"data": 5} fails here, as does a null reply or one without "data".
        if (data == null || !(data.isJsonArray() || data.isJsonObject())) {
            throw new ParsingException("No data in reply: " + reply);
        }
        try {
            // A lone object is wrapped in a new one-element array, so both shapes go through the
            // same loop.
            JsonArray entities = data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
            if (data.isJsonObject()) {
                entities.add(data);
            }
            for (JsonElement element : entities) {
                Entity entity = Entity.getEntity(element.getAsJsonObject());
                // An unknown type key makes getEntity return null, which isInstance rejects, so
                // null is never added.
                if (!type.isInstance(entity)) {
                    throw new ParsingException("Not a " + type.getSimpleName() + ": " + element);
                }
                resources.add(type.cast(entity));
            }
        } catch (IllegalStateException | ClassCastException e) {
            throw new ParsingException(e);
        }
    }

    public T get(int index) {
        return resources.get(index);
    }

    public int size() {
        return resources.size();
    }

    public void add(T resource) {
        resources.add(resource);
    }

    public void clear() {
        resources.clear();
    }

    /**
     * Inserts the other list's items at the front, in their order: prepending [a, b] to [c] gives
     * [a, b, c].
     */
    public void prepend(ResourceFactory<T> other) {
        resources.addAll(0, other.resources);
    }

    public void append(ResourceFactory<T> other) {
        resources.addAll(other.resources);
    }

    public void reverse() {
        Collections.reverse(resources);
    }

    @Override
    public Iterator<T> iterator() {
        return resources.iterator();
    }
}
