// Stand-in for the platform's metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String name) {
        return Store.type(name);
    }
}
