/*
 * The export confirm form of one entity: on OK it opens the template picker with the templates
 * of the entity that the user may use (the template type asked for, enabled, within the user's
 * template scope and data rule). The ext param and custom file name the form was opened with go on
 * to the picker.
 */
package kd.hr.expt.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.hies.common.enu.TemplateTypeEnum;

/**
 * Subclasses can change the template type, the filters and the picker's params through the four
 * protected methods; the OK path calls them in order: tplType, showSelectTemplate,
 * openSelectTemplate, then setOpenSelectTemplatePage.
 */
public class HRExportCofirmEditPlugin extends HRDataBaseEdit {
    /**
     * These params are copied from this form's show parameter to the picker's exactly as read,
     * with no null check, unlike extParam and customFileName.
     */
    private static final String[] PASSED_ON_PARAMS = {"formId", "queryEntityId", "opPlugins", "listPlugins"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers btnok so that click receives it; every other control only reaches super.click.
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // Only a param that is present goes to the page cache, so showSelectTemplate later reads
        // null for an absent one; the cast requires both values to be strings.
        for (String key : new String[]{"extParam", "customFileName"}) {
            if (parameter.getCustomParam(key) != null) {
                getPageCache().put(key, (String) parameter.getCustomParam(key));
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        if ("btnok".equals(((Control) e.getSource()).getKey())) {
            // The formId custom param is the entity number whose templates are listed.
            showSelectTemplate((String) getView().getFormShowParameter().getCustomParam("formId"));
        }
    }

    protected String tplType() {
        String tplType = (String) getView().getFormShowParameter().getCustomParam("tmpltype");
        // A blank or missing tmpltype falls back to the export template code, for example "" gives
        // TemplateTypeEnum.EXPT's code; the filter and the picker's tmpltype param both use this
        // value.
        return StringUtils.isBlank(tplType) ? TemplateTypeEnum.EXPT.getCode() : tplType;
    }

    protected void showSelectTemplate(String entityNumber) {
        List<QFilter> filters = new ArrayList<>(5);
        // All filters must match: the entity number, the template type, enabled, and the current
        // user's template scope.
        filters.add(new QFilter("entity.number", "=", entityNumber));
        filters.add(new QFilter("tmpltype", "=", tplType()));
        filters.add(HRQFilterHelper.buildEnable());
        filters.add(TemplateApplyScopeServiceHelper.getCurrentUserTemplate());
        // The current user's data rule on the template config entity, within the app of the entity
        // being exported.
        QFilter dataRule = DataRulePermissionUtil.getDataRule(RequestContext.getOrCreate().getCurrUserId(),
                EntityMetadataCache.getDataEntityType(entityNumber).getAppId(), "hies_diaetplconf");
        // A null rule means no rule applies, so no filter is added.
        if (dataRule != null) {
            filters.add(dataRule);
        }
        // Both values are read from the page cache that afterBindData filled, not from the show
        // parameter.
        openSelectTemplate(getPageCache().get("extParam"), getPageCache().get("customFileName"), filters);
    }

    protected void openSelectTemplate(String extParam, String customFileName, List<QFilter> filters) {
        FormShowParameter parameter = getView().getFormShowParameter();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hies_expttplselect");
        showParameter.setBillFormId("hies_diaetplconf");
        // The filters are appended to the picker's list filters, so it shows only templates that
        // match all of them.
        showParameter.getListFilterParameter().getQFilters().addAll(filters);
        showParameter.setCustomParam("tmpltype", tplType());
        showParameter.setCustomParam("extParam", extParam);
        showParameter.setCustomParam("customFileName", customFileName);
        for (String key : PASSED_ON_PARAMS) {
            showParameter.setCustomParam(key, parameter.getCustomParam(key));
        }
        // Runs after every param is set and before the form is shown, so an override can change or
        // add params.
        setOpenSelectTemplatePage(showParameter);
        getView().showForm(showParameter);
    }

    /**
     * Empty by default, which leaves the picker as built.
     */
    protected void setOpenSelectTemplatePage(ListShowParameter showParameter) {
    }
}
