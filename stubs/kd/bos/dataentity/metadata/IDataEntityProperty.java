// Stand-in for the platform's entity property interface: a named, captioned field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getDisplayName();
}
