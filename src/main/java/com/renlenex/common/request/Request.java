package com.renlenex.common.request;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicInteger;

import garteto.cache.CacheEntry;
import garteto.cache.CacheManager;

/**
 * A request that RequestManager runs in the background. Cache configs: 2 delivers an answer cached
 * for the same URL first and then asks the network; any other value asks the network only. Every
 * answer from the network is cached.
 */
public abstract class Request<T> {
    private static final AtomicInteger lastId = new AtomicInteger();

    private final int requestId = lastId.incrementAndGet();
    private final CacheEntry<T> cacheEntry = new CacheEntry<>();
    private int cacheConfig;
    private long cacheValidPeriod;
    protected int maxRetries = 1;

    public int getRequestId() {
        return requestId;
    }

    public int getCacheConfig() {
        return cacheConfig;
    }

    public void setCacheConfig(int cacheConfig) {
        this.cacheConfig = cacheConfig;
    }

    public void setCacheValidPeriod(long cacheValidPeriod) {
        this.cacheValidPeriod = cacheValidPeriod;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * The entry to look the answer up in, or null when this request does not read the cache.
     */
    public CacheEntry<T> getCacheEntry() {
        return cacheConfig == 2 ? cacheEntry : null;
    }

    /**
     * True while the answer last cached for this request is younger than the valid period.
     */
    public boolean isCacheDataValid() {
        return cacheEntry.getData() != null
                && System.currentTimeMillis() - cacheEntry.getTime() <= cacheValidPeriod;
    }

    protected void putInCache(String url, T data) {
        cacheEntry.setUrl(url);
        CacheManager.getInstance().put(cacheEntry, data);
    }

    /**
     * The full URL of the request, with its parameters.
     */
    public abstract String constructURL() throws MalformedURLException, UnsupportedEncodingException;

    /**
     * Runs the request on the task's worker thread and returns the parsed answer.
     */
    public abstract T doRequest(RequestManager.RequestTask<T> task) throws Exception;
}
