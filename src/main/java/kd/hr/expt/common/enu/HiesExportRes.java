/*
 * Resource ids of the module's texts in the "hrmp-hies-export" project; an id is its constant's
 * name.
 */
package kd.hr.expt.common.enu;

public enum HiesExportRes {
    EntityPwdEdit_1, EntityPwdEdit_2,
    ExptTplSelectPlugin_1, ExptTplSelectPlugin_2, ExptTplSelectPlugin_3, ExptTplSelectPlugin_4, ExptTplSelectPlugin_5,
    HRExportProgressPlugin_2, HRExportProgressPlugin_3, HRExportProgressPlugin_4, HRExportProgressPlugin_5,
    HRExportProgressPlugin_9, HRExportProgressPlugin_10, HRExportProgressPlugin_11, HRExportProgressPlugin_12,
    HRExportProgressPlugin_13, HRExportProgressPlugin_15, HRExportProgressPlugin_16, HRExportProgressPlugin_17,
    ExportProgressHelper_1, ExportProgressHelper_2, ExportProgressHelper_3, ExportCallBack_1, ExportCallBack_2, ExportTaskClick_1;

    public String resId() {
        return name();
    }
}
