// Stand-in for the HR library's app cache interface: the platform's app cache.
package kd.hr.hbp.common.cache;

import kd.bos.entity.cache.IAppCache;

public interface IHRAppCache extends IAppCache {
}
