// Stand-in for the HR platform's person reference property.
package kd.bos.ext.hr.metadata.prop;

public interface IQueryProp {
    String getBaseEntityId();
}
