package garteto.cache;

/**
 * One cached answer, keyed by the request URL, with the time it was stored.
 */
public class CacheEntry<T> {
    private String url;
    T data;
    long time;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public T getData() {
        return data;
    }

    public long getTime() {
        return time;
    }
}
