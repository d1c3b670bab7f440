/*
 * Caps the map at 64 entries: the put that makes 65 removes the eldest, which is the least
 * recently accessed when accessOrder is true and otherwise the first inserted.
 */
package app.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** LinkedHashMap that drops its eldest entry once it holds more than 64 entries. */
public final class LruMap<K, V> extends LinkedHashMap<K, V> {

    public LruMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > 64;
    }
}
