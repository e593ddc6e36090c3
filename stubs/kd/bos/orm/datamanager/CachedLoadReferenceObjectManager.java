// Stand-in for the platform's reference cache switch: the in-memory store has no reference cache to turn off.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {
    public static void disableRefBasedataCache(boolean disable) {
    }
}
