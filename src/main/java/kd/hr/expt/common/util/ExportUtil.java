/*
 * Opens the forms of an export once its template is chosen: the progress form that runs it (the
 * multi-entity one for a multi-entity picker), or first the password dialog when the entity's
 * exports are encrypted. The progress form gets what the export needs to know: the template, the
 * entity, the file name, and the list page it came from with its selection.
 */
package kd.hr.expt.common.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.expt.common.dto.TplInfo;

public class ExportUtil {
    public static final String PROGRESS_FORM = "hies_exportprogress";
    public static final String MULTI_PROGRESS_FORM = "hies_multiexportprogress";
    public static final String ENTITY_PWD_FORM = "hies_entitypwd";

    public static void showProgressForm(TplInfo tplInfo, IFormView view, String extParam, String customFileName, String formId, String queryEntityId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        for (IFormView v = view; v != null; v = v.getParentView()) {
            if (v.getFormShowParameter().getFormId().startsWith("hies_multiexpttplsel")) {
                // chosen in a template picker of several entities
                parameter.setFormId(MULTI_PROGRESS_FORM);
            }
        }
        parameter.setCustomParam("tplInfo", JSON.toJSONString(tplInfo));
        parameter.setCustomParam("extParam", extParam);
        parameter.setCustomParam("customFileName", customFileName);
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("queryEntityId", queryEntityId);
        parameter.setCustomParam("oprFormId", formId);
        parameter.setCustomParam("ServiceAppId", entityType.getAppId());
        String baseName = StringUtils.isNotBlank(customFileName) ? customFileName
                : StringUtils.isNotBlank(tplInfo.getTplName()) ? tplInfo.getTplName() : entityType.getDisplayName();
        parameter.setCustomParam("exportFileName", baseName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        for (String key : new String[]{"opPlugins", "listPlugins"}) {
            parameter.setCustomParam(key, view.getFormShowParameter().getCustomParam(key));
        }
        IListView listView = findListView(view, formId);
        if (listView != null) {
            parameter.setCustomParam("pageId", ((IFormView) listView).getPageId());
            parameter.setCustomParam("exportType", listView.getSelectedRows().isEmpty() ? "Filter" : "Select");
        }
        view.showForm(parameter);
    }

    /**
     * The custom system parameter EXPORT_ENCRYPT_ENTITIES lists the entities whose exports are
     * encrypted, comma-separated.
     */
    public static boolean isEntityEncrypt(String formId, Long tplPkId) {
        String entities = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam()).get("EXPORT_ENCRYPT_ENTITIES");
        return StringUtils.isNotBlank(entities) && Arrays.asList(StringUtils.split(entities, ",")).contains(formId);
    }

    public static void showEntityPwdForm(TplInfo tplInfo, IFormView view, String customFileName, String extParam, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ENTITY_PWD_FORM);
        parameter.setCustomParam("tplInfo", JSON.toJSON(tplInfo));
        parameter.setCustomParam("extParam", extParam);
        parameter.setCustomParam("customFileName", customFileName);
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("queryEntityId", view.getFormShowParameter().getCustomParam("queryEntityId"));
        for (String key : new String[]{"opPlugins", "listPlugins"}) {
            parameter.setCustomParam(key, view.getFormShowParameter().getCustomParam(key));
        }
        view.showForm(parameter);
    }

    /**
     * The nearest list page of the entity among the view and the views that opened it.
     */
    private static IListView findListView(IFormView view, String formId) {
        for (IFormView v = view; v != null; v = v.getParentView()) {
            FormShowParameter parameter = v.getFormShowParameter();
            String listFormId = parameter instanceof ListShowParameter && StringUtils.isNotBlank(((ListShowParameter) parameter).getBillFormId())
                    ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
            if (v instanceof IListView && formId.equalsIgnoreCase(listFormId)) {
                return (IListView) v;
            }
        }
        return null;
    }
}
