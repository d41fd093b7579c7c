package garteto.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of request answers for the running process, keyed by URL.
 */
public final class CacheManager {
    private static CacheManager instance;
    private final Map<String, CacheEntry<?>> entries = new HashMap<>();

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Fills the entry with the answer stored for its URL and returns it, or null if none is stored.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(CacheEntry<T> entry) {
        CacheEntry<T> stored = (CacheEntry<T>) entries.get(entry.getUrl());
        if (stored == null) {
            return null;
        }
        entry.data = stored.data;
        entry.time = stored.time;
        return entry.data;
    }

    public synchronized <T> void put(CacheEntry<T> entry, T data) {
        entry.data = data;
        entry.time = System.currentTimeMillis();
        CacheEntry<T> stored = new CacheEntry<>();
        stored.setUrl(entry.getUrl());
        stored.data = data;
        stored.time = entry.time;
        entries.put(entry.getUrl(), stored);
    }
}
