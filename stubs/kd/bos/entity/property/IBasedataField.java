// Stand-in for the platform's marker of fields that reference basedata.
package kd.bos.entity.property;

public interface IBasedataField {
    String getBaseEntityId();
}
