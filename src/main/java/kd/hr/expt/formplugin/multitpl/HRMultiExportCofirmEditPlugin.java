/*
 * Opens a template picker for exports that span several entities, limited to templates the user
 * may see. showSelectTemplate takes the entity list and per-entity permission items from the
 * form's custom parameters and keeps the entities that pass a permission check. It then gathers
 * template ids: those queryAllTpls returns for an entity, or else one inherited full template. The
 * ids and the template type become filters for openSelectTemplate, and setOpenSelectTemplatePage
 * picks the picker form by operation category.
 */
package kd.hr.expt.formplugin.multitpl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.formplugin.HRExportCofirmEditPlugin;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.hies.business.TemplateServiceHelper;
import kd.hr.hies.common.enu.OprCategory;

public final class HRMultiExportCofirmEditPlugin extends HRExportCofirmEditPlugin {

    private static final Log LOGGER = LogFactory.getLog(HRMultiExportCofirmEditPlugin.class);

    @Override
    protected void showSelectTemplate(String entityNumber) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // extParam and customFileName are read from the page cache and passed on unchanged to the
        // picker.
        String extParam = this.getPageCache().get("extParam");
        String customFileName = this.getPageCache().get("customFileName");
        List<QFilter> qFilters = new LinkedList<>();
        List<Long> allTemplateIds = new LinkedList<>();
        // 多实体编码列表
        String multiEntityNumbers = getMultiEntityNumbers();
        List<String> hasPermEntity = new LinkedList<>();
        // Without a multiEntities parameter the permitted list stays empty, so the loop collects
        // nothing and the id filter is built from an empty list.
        if (!ObjectUtils.isEmpty(multiEntityNumbers)) {
            // 有权限的实体
            hasPermEntity = hasPermEntity();
        }

        // 查询所有的有权限查看模板
        Map<String, List<TplInfo>> tplMap = queryAllTpls(hasPermEntity);
        // 遍历有权限的实体，收集其模板
        for (String entity : hasPermEntity) {
            List<TplInfo> tplInfos = tplMap.get(entity);
            List<Long> templateIds = new LinkedList<>();
            // 如果有实体级的模板 收集下来
            if (tplInfos != null) {
                // An entity with its own templates contributes all of them, and the inherited
                // lookup is skipped.
                templateIds = tplInfos.stream().map(TplInfo::getTplPkId).collect(Collectors.toList());
            } else {
                // 查找继承模板
                String uniqueVal = (String) formShowParameter.getCustomParam("mainentityuniqueval");
                DynamicObject dynObj = TemplateServiceHelper.getOrgenFullTemplate(entity, uniqueVal, tplType());
                if (!ObjectUtils.isEmpty(dynObj)) {
                    templateIds.add(dynObj.getLong("id"));
                }
            }
            allTemplateIds.addAll(templateIds);
        }

        qFilters.add(new QFilter("id", "in", allTemplateIds));
        qFilters.add(new QFilter("tmpltype", "=", tplType()));
        openSelectTemplate(extParam, customFileName, qFilters);
    }

    // 查询所有模板
    protected Map<String, List<TplInfo>> queryAllTpls(List<String> hasPermEntity) {
        QFilter currentUserRightTpt = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("entity.number", "in", hasPermEntity));
        filters.add(new QFilter("tmpltype", "=", tplType()));
        // 导入方式为新增、更新或更新并新增的模板
        filters.add(new QFilter("importtype", "in", new Object[] {
            "new", "update", "updateandnew"}));
        // 获取系统预置的模板&&外部的&&没有来源的模板数据
        filters.add(new QFilter("source", "in",
            Arrays.asList("normal", "external", "")));
        filters.add(HRQFilterHelper.buildEnable());

        // The data-rule app id comes from the parent view's page cache under CheckRightAppId, so
        // this form needs a parent view that stored it.
        IFormView parentView = this.getParentView();
        String appId = parentView.getPageCache().get("CheckRightAppId");
        QFilter dataRule =
            DataRulePermissionUtil.getDataRule(RequestContext.getOrCreate().getCurrUserId(), appId, "hies_diaetplconf");
        // A null data rule adds no extra restriction.
        if (dataRule != null) {
            filters.add(dataRule);
        }
        filters.add(currentUserRightTpt);
        LOGGER.info("queryTmpls,QFilters_filters:{}", filters);
        DynamicObjectCollection queryCollection = QueryServiceHelper.query("HRExportByTpl", "hies_diaetplconf",
            "id, entity.id,name, importtype", filters.toArray(new QFilter[0]), "", -1);
        Map<String, List<TplInfo>> map = Maps.newHashMapWithExpectedSize(hasPermEntity.size());
        Map<String, List<DynamicObject>> groupData = queryCollection.stream().collect(
            Collectors.groupingBy(item -> item.getString("entity.id"), Collectors.toList()));
        groupData.forEach((key, value) -> {
            List<TplInfo> datas = new ArrayList<>();
            value.forEach(dynamicObject -> {
                TplInfo tplInfo = new TplInfo();
                tplInfo.setTplPkId(dynamicObject.getLong("id"));
                tplInfo.setTplName(dynamicObject.getString("name"));
                datas.add(tplInfo);
            });
            map.put(key, datas);
        });
        return map;
    }

    private String getMultiEntityNumbers() {
        return (String) this.getView().getFormShowParameter().getCustomParam("multiEntities");
    }

    /**
     * With no multiEntiPermit parameter, every entity in multiEntities counts as permitted.
     * Otherwise each comma-separated item must be entity:permissionItem. The entity is kept only
     * if PermissionServiceHelper grants that item to the current user in the form's app. Example:
     * a:p1,b:p2 with only p2 granted gives [b].
     */
    private List<String> hasPermEntity() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 表单所有实体
        String multiEntities = (String) formShowParameter.getCustomParam("multiEntities");
        String multiEntiPermit = (String)formShowParameter.getCustomParam("multiEntiPermit");
        LOGGER.info("hasPermEntity_multiEntiPermit:{}",multiEntiPermit);
        if(HRStringUtils.isEmpty(multiEntiPermit)) {
            // 表单所有实体
            String[] items = HRStringUtils.split(multiEntities, true, new char[] {','});
            return Arrays.asList(items);
        }
        // 每项格式为 实体:权限项
        String[] items = HRStringUtils.split(multiEntiPermit, true, new char[] {','});
        List<String> result = new ArrayList<>(items.length);
        for (String item : items) {
            String[] split = HRStringUtils.split(item, true, new char[] {':'});
            String permissionItemId = split[1];
            boolean checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                formShowParameter.getAppId(), split[0],
                permissionItemId);
            if (checkPermission) {
                result.add(split[0]);
            }
        }
        LOGGER.info("hasPermEntity_result:{}",result);
        return result;
    }

    @Override
    protected void setOpenSelectTemplatePage(ListShowParameter showParameter) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The export-by-template category gets hies_multiexpttplseleexpt; every other category
        // gets hies_multiexpttplselect.
        if (OprCategory.isExportByExptpl((String)formShowParameter.getCustomParam("OprCategory"))) {
            showParameter.setFormId("hies_multiexpttplseleexpt");
        } else {
            showParameter.setFormId("hies_multiexpttplselect");
        }
    }
}
