// Stand-in for the platform's metadata cache: entity types as loaded into the in-memory store.
package kd.bos.entity;

import standin.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Store.type(name);
    }
}
