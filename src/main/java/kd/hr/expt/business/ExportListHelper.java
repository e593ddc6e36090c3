/*
 * Gathers the primary keys of the records an export should cover. The constructor pulls the bill
 * list, parent form view and main form id out of the export context, so that context must already
 * hold them. For "Filter" exports the list's current filters and order go through the user-plugin
 * event "beforeQueryPrimaryKeys" before keys are read from a separate query entity, from the list
 * in batches, or from the main form. For template exports of selected rows, the selection is
 * reordered to match the list order. Every public result is deduplicated, and the plugin-adjusted
 * order-by is written back to the export context.
 */
package kd.hr.expt.business;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 当前列表UI相关辅助类
 */
public class ExportListHelper {


    private static final Log LOG = LogFactory.getLog(ExportListHelper.class);
    private final BillList  billList;
    private final IFormView parentView;
    private final String mainFormId;
    private ExportStart exportStart;
    private ExportContext exportContext;

    /**
     * Reads everything from the start object's context once, so later changes to the context's
     * list, view or form id are not seen here.
     */
    public ExportListHelper(ExportStart exportStart){
        this.exportStart = exportStart;
        this.exportContext = exportStart.getExportContext();
        this.billList = exportContext.getBillList();
        this.parentView = exportContext.getFormView();
        this.mainFormId = exportContext.getMainFormId();
    }

    /**
     * Export type and mode are compared case-insensitively; any combination other than the two
     * handled returns an empty list.
     */
    public List<Object> getAllPkIds(){
        List<Object> allPkids = new LinkedList<>();
        QueryBuilder qb = getListQueryBuilder();
        // Requires the parent view to be a list view, otherwise the cast fails.
        IListModel listModel = ((IListView)parentView).getListModel();
        IListDataProvider provider = listModel.getProvider();

        if ("Filter".equalsIgnoreCase(exportContext.getExportType())) {
            //使用用户自定义参数，开放查询参数。默认给【条件，排序条件】
            // 1.条件所组装的过滤值。
            // 2.排序方式。
            // 3.若属于跨实体导出，可指定QueryEntityId，使用新的实体查询。
            BeforeQueryPrimaryKeysEventArgs args = new BeforeQueryPrimaryKeysEventArgs(exportContext);
            // Prefills the event with the list's order, filters and main form id so user plugins
            // can change them before the query runs.
            args.setOrderby(qb.getOrderBys());
            args.setqFilters(qb.getFilters());
            args.setEntityId(exportContext.getMainFormId());
            //UserPlugin
            UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeQueryPrimaryKeys", args);
            // Stored so later export steps use the order as the plugins left it.
            exportContext.setOrderBy(args.getOrderby());
            //跨实体
            if(HRStringUtils.isNotEmpty(exportContext.getQueryEntityId())){
                allPkids = getAllPkidsByQueryEntityId( args.getqFilters(), args.getOrderby(), provider);
            }else{
                //当前列表使用非标准ListDataProvider时，直接从列表分批取主键
                if(exportContext.isCurrentList() && provider != null && !provider.getClass().toString().equals(ListDataProvider.class.toString())){
                    LOG.info("ExportListHelper.getAllPkIds() use no standar ListDataProvider:{}",provider.getClass().getName());
                    allPkids = getAllBillListPkId();
                }else{
					allPkids = QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), args.getqFilters(), args.getOrderby(), -1);
                }
            }

        }
        //【模板导出】所选行按列表的排序重新排序
        else if("Select".equalsIgnoreCase(exportContext.getExportType()) && "Tpl".equalsIgnoreCase(exportContext.getExportModle())){
            // Used as given by the list; duplicates are removed only at the end.
            Object[] selectIdsArr = billList.getSelectedRows().getPrimaryKeyValues();
            long start = System.currentTimeMillis();
            allPkids = reSortByList(qb,selectIdsArr,billList.isSelectedAll(),provider);
            exportStart.getMonitor().addExpenseStatistics("reSortByList",(System.currentTimeMillis()-start),true);
        }

        // distinct keeps the first occurrence, so order survives; for example [3, 1, 3] becomes
        // [3, 1].
        return allPkids.stream().distinct().collect(Collectors.toList());
    }



    /**
     * Must run before keys are queried, because it refreshes the filter container and rewrites the
     * list model's fields; callers use only the builder's filters and order-by.
     */
    public QueryBuilder getListQueryBuilder(){
        FilterContainer filterContainer = (FilterContainer)parentView.getControl("filtercontainerap");
        // 刷新过滤容器，使最新的过滤条件更新到billList
        if (filterContainer != null) {
            filterContainer.refresh();
        }
        //创建通用的过滤条件参数，供查询使用
        IListModel listModel = ((IListView)parentView).getListModel();
        // Key fields are requested so the primary key is part of the list query.
        listModel.setNeedKeyFields(true);
        //过滤参数由listview的fields重新设置
        listModel.setListFields(billList.getListFields());
        IListDataProvider provider = listModel.getProvider();
        // 获取条件过滤参数
        FilterParameter filterParameter = billList.generalFilterParameter();
        QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1,
                provider.isCustomListDataProvider());
        qb.setFilters(filterParameter.getQFilters().toArray(new QFilter[0]));

        // A blank list order leaves the builder's own default order in place.
        if(HRStringUtils.isNotBlank(filterParameter.getOrderBy())){
            LOG.info("ExportListHelper.getListQueryBuilder() setOrderBys:{}",filterParameter.getOrderBy());
            qb.setOrderBys(filterParameter.getOrderBy());
        }
        return qb;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<Object> getAllPkIdsForNotCurrentList(){
        BeforeQueryPrimaryKeysEventArgs args = new BeforeQueryPrimaryKeysEventArgs(exportContext);
        args.setEntityId(exportContext.getMainFormId());
        UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeQueryPrimaryKeys", args);
        exportContext.setOrderBy(args.getOrderby());
        //跨实体
        List<Object> allPkids;
        if(HRStringUtils.isNotEmpty(exportContext.getQueryEntityId())){
            allPkids = getAllPkidsByQueryEntityId( args.getqFilters(), args.getOrderby(), null);
        }else{
            allPkids = QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(),args.getqFilters(),args.getOrderby(),-1);
        }
        return allPkids.stream().distinct().collect(Collectors.toList());
    }

    //指定实体重新查询
    private List<Object> getAllPkidsByQueryEntityId(QFilter[] filters,String orderBy,IListDataProvider provider) {
        List<Object> allPkids = new LinkedList<>();
        if(provider instanceof KsqlListDataProvider){
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(exportContext.getQueryEntityId());
            try(DataSet queryDataSet = baseServiceHelper.queryMultiEntityDataSet("id", filters,orderBy, false,0,0);){
                while (queryDataSet.hasNext()) {
                    Row next = queryDataSet.next();
                    Object id = next.get("id");
                    allPkids.add(id);
                }
            }
        }else {
            // Throws ClassCastException if the query entity id does not name a query entity type.
            QueryEntityType entityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(exportContext.getQueryEntityId());
            try(DataSet queryDataSet = entityType.getQueryDataSet("id", filters,orderBy);){
                while (queryDataSet.hasNext()) {
                    Row next = queryDataSet.next();
                    Object id = next.get("id");
                    allPkids.add(id);
                }
            }
        }

        return allPkids;
    }

    /**
     * 在获取了列表的排序后再进行排序
     * @param qb 查询 builder
     * @param selectIdsArr 需要 导出的 id 集合
     * @param isSelectedAll 是否全选，全选且查询结果数量一致时直接按查询顺序返回
     * @param provider 列表数据提供者
     * @return 按列表排序后的 id 集合
     */
    private List<Object> reSortByList(QueryBuilder qb,Object[] selectIdsArr,boolean isSelectedAll,IListDataProvider provider){
        // A single selected row needs no ordering, so no query is run.
        if (selectIdsArr.length == 1) {
            return MethodUtil.arrayToList(selectIdsArr);
        }
        String maxExportDataSize = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam()).get("EXPORT_MAX_EXPORT_DATA_SIZE");
        // A non-numeric parameter falls back to a cap of 10000000 keys.
        if(!HRStringUtils.isNumeric(maxExportDataSize)){
            maxExportDataSize = String.valueOf(10000000);
        }
        // Adding the selected ids to the list's own filters makes the query return exactly the
        // selected rows in list order.
        QFilter selectIdsQf = new QFilter("id", "in", selectIdsArr);
        List<QFilter> qFilters = MethodUtil.arrayToList(qb.getFilters());
        // Guards against a null result from converting the builder's filters, so the id filter can
        // still be added.
        if (qFilters == null) {
            qFilters = new LinkedList<>();
        }
        qFilters.add(selectIdsQf);
        long queryStart = System.currentTimeMillis();
        List<Object> allPkidsByOrder ;
        if(HRStringUtils.isNotEmpty(exportContext.getQueryEntityId())){
            allPkidsByOrder = getAllPkidsByQueryEntityId(qFilters.toArray(new QFilter[0]), qb.getOrderBys(),provider);
        }else{
            allPkidsByOrder = QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), qFilters.toArray(new QFilter[0]), qb.getOrderBys(), Integer.parseInt(maxExportDataSize));
        }
        exportStart.getMonitor().addExpenseStatistics("reSortByList_query",(System.currentTimeMillis()-queryStart),true);
        // When everything is selected and the query found every selected row, the query order is
        // already the answer and no sort is needed.
        if (isSelectedAll && selectIdsArr.length == allPkidsByOrder.size()) {
            return allPkidsByOrder;
        }

        // 记录每个主键在列表排序中的位置
        AtomicInteger index = new AtomicInteger();

        //使用容量，避免扩容较大
        HashMap<Object, Integer> map = Maps.newHashMapWithExpectedSize(allPkidsByOrder.size());
        allPkidsByOrder.forEach(x -> {
            map.put(x, index.get());
            index.getAndIncrement();
        });

        List<Object> selectedIds = new ArrayList<>(selectIdsArr.length);
        Collections.addAll(selectedIds, selectIdsArr);
        long sortStart = System.currentTimeMillis();
        // Keys the query did not return go after all found keys, ordered among themselves by hash
        // code. Found keys compare by list position: subtracting both positions from the same size
        // cancels out. For example, with size 5 and positions 1 and 3, the values become 4 and 2,
        // and 2 − 4 = −2 puts the first key ahead.
        selectedIds.sort((o1, o2) -> {
            Integer io1 = map.get(o1);
            Integer io2 = map.get(o2);
            if (io1 == null && io2 == null) {
                return Integer.compare(o1.hashCode(), o2.hashCode());
            }
            if (io1 == null) {
                return 1;
            }
            if (io2 == null) {
                return -1;
            }
            io1 = selectedIds.size() - io1;
            io2 = selectedIds.size() - io2;
            return io2 - io1;
        });
        exportStart.getMonitor().addExpenseStatistics("reSortByList_order",(System.currentTimeMillis()-sortStart),true);
        return selectedIds;
    }



    /**
     * Reads the list page by page in batches of 20000 until a batch comes back empty; for example,
     * 45000 rows gives batches at 0, 20000 and 40000 with 20000, 20000 and 5000 rows, then an
     * empty batch at 60000 ends the loop.
     */
    private List<Object> getAllBillListPkId(){
        List<Object> allPkids = new LinkedList<>();
        int startIndex = 0;
        while (true){
            final QueryResult queryResult = billList.queryBatchData(startIndex, 20000);
            // Advanced before the empty check, so the offset never repeats a batch.
            startIndex += 20000;
            if (queryResult.getCollection().size()== 0)
                break;
            for(DynamicObject dy : queryResult.getCollection()){
                final Object pkValue = dy.getPkValue();
                allPkids.add(pkValue);
            }
        }
        return allPkids;
    }
}
