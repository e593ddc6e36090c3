/*
 * A list plugin for choosing the template to export with. The caption depends on the requested
 * template type. The list hides two columns and shows the most recently modified rows first. A
 * wrapped data provider preselects a lone row and relabels templates whose source is "full". On OK
 * it builds a TplInfo from the first selected row. It then opens the password dialog for encrypted
 * entities or the progress form otherwise, passing on the caller's custom parameters. A hyperlink
 * click opens the template configuration read-only.
 */
package kd.hr.expt.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.TemplateServiceHelper;
import kd.hr.hies.common.enu.TemplateTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class ExptTplSelectPlugin extends HRDataBaseList implements FilterContainerInitListener, AfterSearchClickListener, AfterBindDataListener {

    /**
     * Used only by setFilter to log the filters applied to the list.
     */
    private static Log log = LogFactory.getLog(ExptTplSelectPlugin.class);

    /**
     * Binds the filter container's schemes to the template configuration form, excludes shared
     * schemes, and registers this class for its init event. The null check skips all of this when
     * the control is absent.
     */
    @Override
    public void initialize() {
        super.initialize();

        // 取筛选容器
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (filterContainer != null) {
            // 根据单据标识获取解决方案列表并与权限对应.
            filterContainer.setBillFormId("hies_diaetplconf");
            // 不带共享
            filterContainer.setNeedShareScheme(false);
            // 注册FilterContainerInit事件
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    /**
     * Any tmpltype other than the export code, including a missing one, gets the "export by import
     * template" caption.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String tmplType = (String) formShowParameter.getCustomParam("tmpltype");
        String formTitle;
        if (TemplateTypeEnum.EXPT.getCode().equals(tmplType)) {
            formTitle = ResManager.loadKDString("按导出模板导出", HiesExportRes.ExptTplSelectPlugin_3.resId(), "hrmp-hies-export", new Object[0]);
        } else {
            formTitle = ResManager.loadKDString("按导入模板导出", HiesExportRes.ExptTplSelectPlugin_4.resId(), "hrmp-hies-export", new Object[0]);
        }
        formShowParameter.setCaption(formTitle);
    }

    /**
     * Only the OK button has a branch in click, so cancel is left to the base class. The
     * after-bind and after-search listeners registered here have empty bodies.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");

        BillList list = this.getControl("billlistap");
        if (list != null) {
            list.addAfterBindDataListener(this);
        }

        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.addAfterSearchClickListener(this);
        }
    }

    /**
     * Matching columns are hidden with setVisible(0) but stay in the column list.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        List<IListColumn> deletes = new LinkedList<>();
        for (IListColumn iListColumn : columns) {
            if ("entitytype".equals(iListColumn.getListFieldKey()) || "tplgenmode".equals(iListColumn.getListFieldKey())) {
                iListColumn.setVisible(0);
            }
        }
        deletes.forEach(co -> columns.remove(co));
    }

    /**
     * These overrides only delegate to the base list and add no behaviour.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }


    /**
     * The BillList is fetched here so the anonymous provider can mark rows selected on it.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs evt) {
        super.beforeCreateListDataProvider(evt);
        BillList billList = this.getView().getControl("billlistap");
        evt.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The base provider loads the page for start and limit; an empty page is returned
                // untouched.
                DynamicObjectCollection datas = super.getData(start, limit);
                if(CollectionUtils.isEmpty(datas)) {
                    return datas;
                }
                // With exactly one row, it is preselected so OK works without a click. Its
                // template is then loaded by id so a full template can be relabelled.
                if (datas.size() == 1) {
                    DynamicObject dynamicObject = datas.get(0);
                    ListSelectedRowCollection collection = new ListSelectedRowCollection();
                    collection.add(new ListSelectedRow(dynamicObject.getPkValue()));
                    billList.putSelectedRows(collection);
                    DynamicObject dyn = TemplateServiceHelper.getTemplateByPkId(dynamicObject.getLong("id"));
                    dealFullTpl(dyn, dynamicObject);
                } else {
                    // With several rows, templates are loaded in one call by the set of ids. Only
                    // the first with source "full" in the returned array is relabelled, on the
                    // page row with the same id. Example: on a page with ids 5 and 8 where only 8
                    // is full, only row 8 changes.
                    Set<Long> pkIds = datas.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                    DynamicObject[] dyns = TemplateServiceHelper.getTemplateByPkIds(pkIds);
                    if (ArrayUtils.isNotEmpty(dyns)) {
                        Optional<DynamicObject> firstFindDyn = Arrays.stream(dyns).filter(item -> "full".equals(item.getString("source"))).findFirst();
                        firstFindDyn.ifPresent(item -> {
                            Optional<DynamicObject> first = datas.stream().filter(dynItem -> item.getLong("id") == dynItem.getLong("id")).findFirst();
                            first.ifPresent(dynamicObject -> dealFullTpl(item, dynamicObject));
                        });
                    }
                }
                return datas;
            }

            // For a non-null template whose source is "full", it sets the row's name to the
            // localised "full template" text and its number to the template's entity number.
            private void dealFullTpl(DynamicObject dyn, DynamicObject dynamicObject) {
                if (ObjectUtils.isNotEmpty(dyn) && "full".equals(dyn.getString("source"))) {
                    //设置模板“全量模板”和模板编码：实体标识
                    String resFullTemplate = ResManager.loadKDString("全量模板", HiesExportRes.ExptTplSelectPlugin_5.resId(), "hrmp-hies-export", new Object[0]);
                    dynamicObject.set("name", resFullTemplate);
                    dynamicObject.set("number", dyn.getString("entity.number"));
                }
            }
        });
    }

    /**
     * Cancelling the double click keeps rows from opening, so selection only continues through the
     * OK button.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        evt.setCancel(true);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    /**
     * The incoming filters are logged before the order is set to newest modification first.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        log.info("showSelectTemplateQFilters_list:{}", e.getQFilters());
		e.setOrderBy("modifytime desc");
    }

    /**
     * OK needs at least one selected row, and only the first is used; its primary key is cast to
     * Long. Whether the entity is encrypted decides the next form. Either way this list closes
     * afterwards.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();

        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        if ("btnok".equals(key)) {
            IListView listView = (IListView) view;
            ListSelectedRowCollection listSelectedData = listView.getSelectedRows();
            if (CollectionUtils.isEmpty(listSelectedData)) {
                view.showTipNotification(ResManager.loadKDString("请先选择模板。", HiesExportRes.ExptTplSelectPlugin_1.resId(), "hrmp-hies-export", new Object[0]));
                return;
            }
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            Long tplPkId = (Long) listSelectedRow.getPrimaryKeyValue();

            TplInfo tplInfo = new TplInfo();
            tplInfo.setTplPkId(tplPkId);
            tplInfo.setTplName(listSelectedRow.getName());

            String formId = (String) formShowParameter.getCustomParam("formId");
            String queryEntityId = (String) formShowParameter.getCustomParam("queryEntityId");
            boolean isEntityEncrypt = ExportUtil.isEntityEncrypt(formId, tplPkId);
            String extParam = (String) formShowParameter.getCustomParam("extParam");
            String customFileName = (String) formShowParameter.getCustomParam("customFileName");
            if (isEntityEncrypt) {
                // The password dialog receives the file name, extra parameter and form id; the
                // query entity id it takes from this view's parameters.
                ExportUtil.showEntityPwdForm(tplInfo, view, customFileName, extParam, formId);
            } else {
                ExportUtil.showProgressForm(tplInfo, view, extParam, customFileName, formId, queryEntityId);
            }
            view.close();
        }
    }

    /**
     * The default link action is cancelled. The row is opened in view mode in a new tab only if it
     * still exists in the template configuration form; otherwise an error tip is shown.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        IFormView view = this.getView();
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Object primaryKeyValue = list.getFocusRowPkId();
        String formId = "hies_diaetplconf";
        HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
        if (helper.isExists(primaryKeyValue)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //设置单据状态
            showParameter.setStatus(OperationStatus.VIEW);
            //设置单据标识
            showParameter.setFormId(formId);
            // The page id joins the key and the global session id, e.g. key 1001 gives "1001_"
            // plus the session id. Reopening the same template in one session therefore reuses
            // that id.
            showParameter.setPageId(String.valueOf(primaryKeyValue) + '_' + RequestContext.get().getGlobalSessionId());
            showParameter.setPkId(primaryKeyValue);
            view.showForm(showParameter);
        } else {
            view.showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", HiesExportRes.ExptTplSelectPlugin_2.resId(), "hrmp-hies-export", new Object[0]));
        }
    }

    /**
     * Empty bodies that satisfy the listener interfaces registered in initialize and
     * registerListener.
     */
    @Override
    public void click(SearchClickEvent searchClickEvent) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
    }


}
