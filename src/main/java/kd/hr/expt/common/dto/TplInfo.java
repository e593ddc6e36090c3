/*
 * The template the user chose for an export, handed from the template picker to the password dialog and the progress form.
 */
package kd.hr.expt.common.dto;

import java.io.Serializable;

public class TplInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long tplPkId;
    private String tplName;
    private String entityPwd;

    public Long getTplPkId() {
        return tplPkId;
    }

    public void setTplPkId(Long tplPkId) {
        this.tplPkId = tplPkId;
    }

    public String getTplName() {
        return tplName;
    }

    public void setTplName(String tplName) {
        this.tplName = tplName;
    }

    public String getEntityPwd() {
        return entityPwd;
    }

    public void setEntityPwd(String entityPwd) {
        this.entityPwd = entityPwd;
    }
}
