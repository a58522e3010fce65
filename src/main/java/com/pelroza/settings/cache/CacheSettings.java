package com.pelroza.settings.cache;

/**
 * Sizes of the in-memory bitmap cache, in kilobytes.
 */
public class CacheSettings {

    /** The memory the process may use at most. */
    public static final int CACHE_MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);

    /** An eighth of it goes to the cache. */
    public static final int CACHE_SIZE = CACHE_MAX_MEMORY / 8;
}
