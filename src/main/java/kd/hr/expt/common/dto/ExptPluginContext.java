/*
 * What export plugins may know of the running export: its task and its template.
 */
package kd.hr.expt.common.dto;

import java.io.Serializable;

public class ExptPluginContext implements Serializable {
    /**
     * Fixed at 1. Changing it would make forms serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Boxed, so it may be null, while enablePersonid defaults to false.
     */
    private Long taskPkId;
    private String importtype;
    private String tplNumber;
    private boolean enablePersonid;

    public Long getTaskPkId() {
        return taskPkId;
    }

    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }

    /**
     * The accessors keep the lowercase spelling of importtype.
     */
    public String getImporttype() {
        return importtype;
    }

    public void setImporttype(String importtype) {
        this.importtype = importtype;
    }

    public String getTplNumber() {
        return tplNumber;
    }

    public void setTplNumber(String tplNumber) {
        this.tplNumber = tplNumber;
    }

    public boolean isEnablePersonid() {
        return enablePersonid;
    }

    public void setEnablePersonid(boolean enablePersonid) {
        this.enablePersonid = enablePersonid;
    }
}
