/*
 * Holds the state of one export: where it came from (list page, entity, template), which records
 * and how (export type and model, filters, order), its options and plugins, and its running totals.
 * ExportStart fills it when the task starts; the workers and plugin events read it.
 */
package kd.hr.expt.common.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class ExportContext {
    /**
     * The list header writer reads its list fields and its "gridview" column groups.
     */
    private BillList billList;
    private IFormView formView;
    private String mainFormId;
    private String appId;
    private String exportType;
    private String exportModle;
    private String orderBy;
    private String queryEntityId;
    private boolean currentList;
    private QFilter[] listFilters;
    /**
     * Starts as an empty map. The setter may replace it, including with null.
     */
    private Map<String, Object> extOption = new HashMap<>();
    /**
     * A ConcurrentHashMap, so several worker threads can put and read entries. It rejects null
     * keys and null values.
     */
    private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>();
    /**
     * Boxed, so it is null until set.
     */
    private Long taskPkId;
    private TplInfo tplInfo;
    /**
     * The template the template header writer reads: tpltreeentryentity, entityrelation, entity.id
     * and tmpltype.
     */
    private DynamicObject tpl;
    /**
     * The list header writer resolves column keys against this type to find zero-show fields.
     */
    private MainEntityType mainEntityType;
    private QueryEntityType tplQueryEntityType;
    private boolean fillParent;
    private boolean serialModel;
    private String cusQueryMaxThread;
    private List<HRExportPlugin> userPluginInstances;
    private RequestContext rc;
    /**
     * Atomic, so concurrent workers can add to it without a lock. Replacing it while workers run
     * would split the count between the old and new counters.
     */
    private AtomicInteger totalBillCount = new AtomicInteger();
    private boolean existFSeq;
    private boolean existSeq;
    private DynamicObject sysParam;
    private String fileName;

    public BillList getBillList() {
        return billList;
    }

    public void setBillList(BillList billList) {
        this.billList = billList;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public String getExportModle() {
        return exportModle;
    }

    public void setExportModle(String exportModle) {
        this.exportModle = exportModle;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getQueryEntityId() {
        return queryEntityId;
    }

    public void setQueryEntityId(String queryEntityId) {
        this.queryEntityId = queryEntityId;
    }

    public boolean isCurrentList() {
        return currentList;
    }

    public void setCurrentList(boolean currentList) {
        this.currentList = currentList;
    }

    public QFilter[] getListFilters() {
        return listFilters;
    }

    public void setListFilters(QFilter[] listFilters) {
        this.listFilters = listFilters;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Long getTaskPkId() {
        return taskPkId;
    }

    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }

    public TplInfo getTplInfo() {
        return tplInfo;
    }

    public void setTplInfo(TplInfo tplInfo) {
        this.tplInfo = tplInfo;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public QueryEntityType getTplQueryEntityType() {
        return tplQueryEntityType;
    }

    public void setTplQueryEntityType(QueryEntityType tplQueryEntityType) {
        this.tplQueryEntityType = tplQueryEntityType;
    }

    public boolean isFillParent() {
        return fillParent;
    }

    public void setFillParent(boolean fillParent) {
        this.fillParent = fillParent;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    /**
     * A plugin may leave the serial model unset: null means parallel.
     */
    public void setSerialModel(Boolean serialModel) {
        // Only Boolean.TRUE sets it. FALSE and null both clear it, so a later null switches an
        // earlier true back to parallel.
        this.serialModel = Boolean.TRUE.equals(serialModel);
    }

    public String getCusQueryMaxThread() {
        return cusQueryMaxThread;
    }

    public void setCusQueryMaxThread(String cusQueryMaxThread) {
        this.cusQueryMaxThread = cusQueryMaxThread;
    }

    public List<HRExportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HRExportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public AtomicInteger getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(AtomicInteger totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public boolean isExistFSeq() {
        return existFSeq;
    }

    public void setExistFSeq(boolean existFSeq) {
        this.existFSeq = existFSeq;
    }

    public boolean isExistSeq() {
        return existSeq;
    }

    public void setExistSeq(boolean existSeq) {
        this.existSeq = existSeq;
    }

    public DynamicObject getSysParam() {
        return sysParam;
    }

    public void setSysParam(DynamicObject sysParam) {
        this.sysParam = sysParam;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
