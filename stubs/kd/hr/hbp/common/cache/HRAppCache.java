// Stand-in for the HR library's app cache: one in-memory map per app id, shared by all threads.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.AppCache;

public final class HRAppCache extends AppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();

    public static IHRAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new HRAppCache());
    }
}
