// Stand-in for the HR library's task cache key types.
package kd.hr.hies.common.constant;

public final class ImportCacheKeyType {
    public static final String EXPORT = "export";

    private ImportCacheKeyType() {
    }
}
