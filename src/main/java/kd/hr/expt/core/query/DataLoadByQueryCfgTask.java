/*
 * Loads the rows for one batch of main-entity ids of an export template and hands them to the
 * dispatcher's output queue. call() queries only the id columns of the main entity and every
 * joined entity, groups consecutive rows into one item per main record, and loads all collected
 * ids per entity at once. It then fills the null placeholders and fires the afterQueryData plugin
 * event. Finally it emits bill data shaped by the template's entitytype and tmpltype. The
 * dispatcher's child-thread counter and semaphores are shared with other tasks and are released in
 * the finally block.
 */
package kd.hr.expt.core.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.dto.Pair;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;

public class DataLoadByQueryCfgTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(DataLoadByQueryCfgTask.class);

    /**
     * Ids of the main entity for this batch; they become an "id in" filter alongside the export's
     * list filters.
     */
    private List<Object> subPkids;
    /**
     * Shared running-task counter taken from the dispatcher; call() increments it on entry and
     * decrements it in its finally block.
     */
    private AtomicInteger childThreadMonitor;
    private QueryDispatcher dispatcher;

    public DataLoadByQueryCfgTask(List<Object> subPkids, QueryDispatcher dispatcher) {
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.subPkids = subPkids;
        this.dispatcher = dispatcher;
    }

    public List<Object> getSubPkids() {
        return subPkids;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public QueryDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public Object call() throws Exception {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(this.dispatcher.getExportStart().getExportContext().getRc());
        log.info("DataLoadByQueryCfgTask_started.");

        // 禁用基础资料缓存
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);

        ExportContext exportContext = this.dispatcher.getExportStart().getExportContext();
        DynamicObject tpl = exportContext.getTpl();
        String entitytype = tpl.getString("entitytype");
        String tmpltype = tpl.getString("tmpltype");

        String mainEntityId = exportContext.getMainEntityType().getName();

        try {
            QueryEntityType queryEntityType = exportContext.getTplQueryEntityType();
            // The main entity's alias comes first, followed by each join alias. An alias equal to
            // the main entity's name is selected as plain "id", and any other as "alias.id". For
            // example, joins a and b give "id,a.id,b.id".
            List<String> entitys = getAllJoinEntitys(queryEntityType);
            List<String> selectFields = new LinkedList<>();
            entitys.forEach(en -> {
                if (en.equals(mainEntityId)) {
                    selectFields.add("id");
                } else {
                    selectFields.add(en + ".id");
                }
            });

            long queryStart = System.currentTimeMillis();
            QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", subPkids) };

            // arrayToList may yield null when there are no list filters, so an empty list is used
            // and the batch id filter is always appended.
            List<QFilter> allQFilters = MethodUtil.arrayToList(exportContext.getListFilters());
            if (allQFilters == null) {
                allQFilters = new LinkedList<>();
            }
            allQFilters.addAll(MethodUtil.arrayToList(qFilters));

            LogUtil.printQfilters(allQFilters.toArray(new QFilter[0]), "DataLoadByQueryCfgTask_queryDataSet_qFilters");

            List<Map<String, Map<Object, DynamicObject>>> dataList = new LinkedList<>();
            Map<String, Map<Object, DynamicObject>> dataItemMap = Maps.newHashMapWithExpectedSize(6);
            List<Map<String, List<Pair<Object, DynamicObject>>>> pairDataList = new LinkedList<>();
            Map<String, List<Pair<Object, DynamicObject>>> pairItemMap = Maps.newHashMapWithExpectedSize(6);
            // key 是 entityId, value是 dy.pkId
            Map<String, Set<Object>> entityIdsMap = Maps.newHashMapWithExpectedSize(6);

            // 上次查询结果的主键
            Object lastId = null;

            // Ordered by id, so the rows of one main id arrive consecutively and form one item.
            try (DataSet queryDataSet = exportContext.getTplQueryEntityType()
                .getQueryDataSet(String.join(",", selectFields), allQFilters.toArray(new QFilter[0]), "id");) {
                while (queryDataSet.hasNext()) {
                    Row next = queryDataSet.next();
                    Object id = next.get("id");

                    // Collects every distinct id per entity across the whole batch, so each entity
                    // is loaded with one call later.
                    Set<Object> ids = entityIdsMap.computeIfAbsent(mainEntityId, val -> new HashSet<>(16));
                    ids.add(id);

                    // 主键变了， 需要创建一行新的数据
                    if (!id.equals(lastId)) {
                        // Example: rows (1,a1), (1,a2), (2,a3) yield two items, {main:{1},
                        // a:{a1,a2}} and {main:{2}, a:{a3}}.
                        dataItemMap = Maps.newHashMapWithExpectedSize(6);
                        dataList.add(dataItemMap);
                        pairItemMap = Maps.newHashMapWithExpectedSize(6);
                        pairDataList.add(pairItemMap);
                        lastId = id;

                        // Two shapes are built in parallel. The map form drops a repeated child id
                        // within one record, while the list form keeps every row's id in row
                        // order. For example, a1 on two rows of id 1 appears once in the map and
                        // twice in the list.
                        Map<Object, DynamicObject> objectMap =
                            dataItemMap.computeIfAbsent(mainEntityId, val -> Maps.newHashMapWithExpectedSize(16));
                        // 放主记录，占个位
                        objectMap.put(lastId, null);

                        List<Pair<Object, DynamicObject>> objectList =
                            pairItemMap.computeIfAbsent(mainEntityId, val -> Lists.newLinkedList());
                        // 放主记录，占个位
                        objectList.add(new Pair<>(lastId, null));
                    }

                    // 存放子记录
                    for (String entityId : entitys) {
                        if (entityId.equals(mainEntityId)) {
                            continue;
                        }

                        Object entId = next.get(entityId + ".id");
                        // entId 为空，代表对应的字段没有关联对象
                        if (ObjectUtils.isEmpty(entId)) {
                            continue;
                        }

                        Set<Object> childIds = entityIdsMap.computeIfAbsent(entityId, val -> new HashSet<>(16));
                        childIds.add(entId);

                        Map<Object, DynamicObject> objectMap =
                            dataItemMap.computeIfAbsent(entityId, val -> Maps.newHashMapWithExpectedSize(16));
                        objectMap.put(entId, null);

                        List<Pair<Object, DynamicObject>> objectList =
                            pairItemMap.computeIfAbsent(entityId, val -> Lists.newLinkedList());
                        objectList.add(new Pair<>(entId, null));
                    }
                }
            }

            // Objects of all entities are merged into one map keyed only by primary key value.
            Map<Object, DynamicObject> loadDynamicObject = loadDynamicObject(entityIdsMap);

            log.info(
                "DataLoadByQueryCfgTask_call.entityIdsMap.size:{},loadDynamicObject.size:{},dataList.size:{},pairDataList.size:{}",
                entityIdsMap, loadDynamicObject.size(), dataList.size(), pairDataList.size());

            // Only the query and load time is reported to the suggester, not plugin or queueing
            // time.
            long expense = System.currentTimeMillis() - queryStart;
            this.dispatcher.getSuggester().addExpenseTimes(expense);

            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(exportContext);

            // IMPT templates use the map form directly. Other templates fill the list form and
            // convert it into the map form, because the plugin event expects maps.
            if ("IMPT".equals(tmpltype)) {
                fillDynamicObject(loadDynamicObject, dataList);
                args.setQueryDataList(dataList);
            } else {
                fillDynamicObjectPairs(loadDynamicObject, pairDataList);
                args.setQueryDataList(transform(pairDataList));
            }

            // A plugin may replace the list or set it to null; null becomes an empty list so the
            // loop below still runs.
            UserExportPluginEngine.fireUserPluginEvent(this.dispatcher.getExportStart(), "afterQueryData", args);
            if (args.getQueryDataList() == null) {
                args.setQueryDataList(new ArrayList<>(0));
            }

            int retryCount = 100;

            // 放置到输出队列
            args.getQueryDataList().forEach(item -> {
                // MEMS emits every object as its own bill tagged with its entity alias, and only
                // non-main objects add to the total bill count.
                if ("MEMS".equalsIgnoreCase(entitytype)) {
                    item.forEach((key, val) -> {

                        val.values().forEach(obj -> {
                            MEMSExportBillData billData = new MEMSExportBillData();
                            billData.setData(obj);
                            billData.setEntityId(key);
                            if (!key.equals(mainEntityId)) {
                                exportContext.getTotalBillCount().getAndIncrement();
                            }
                            this.dispatcher.putToOutQueue(billData, retryCount);
                        });
                    });
                } else if ("MESS".equalsIgnoreCase(entitytype) && "IMPT".equals(tmpltype)) {
                    // MESS with IMPT emits one bill per record, mapping each alias to an array of
                    // its objects.
                    MESSExportBillData billData = new MESSExportBillData();
                    Map<String, DynamicObject[]> map = Maps.newHashMapWithExpectedSize(6);
                    item.forEach((key, val) -> {
                        map.put(key, val.values().toArray(new DynamicObject[0]));
                    });
                    billData.setEntityData(map);
                    billData.setEntityId(exportContext.getMainEntityType().getName());
                    this.dispatcher.putToOutQueue(billData, retryCount);
                }
            });

            if ("MESS".equalsIgnoreCase(entitytype) && "EXPT".equals(tmpltype)) {
                // MESS with EXPT flattens the plugin's output into alias to id to object and
                // writes it back into the list form. Objects the plugin replaced are used, while
                // the query's duplicates and row order are kept. Items come from the list form, so
                // records the plugin added or removed do not change what is queued.
                Map<String, Map<Object, DynamicObject>> tempMap = transformToMap(args.getQueryDataList());

                replaceDyForDataList(pairDataList, tempMap);

                pairDataList.forEach(item -> {

                    MESSExportBillData billData = new MESSExportBillData();
                    Map<String, DynamicObject[]> map = Maps.newHashMapWithExpectedSize(6);
                    item.forEach((key, val) -> {
                        List<DynamicObject> list = new ArrayList<>(val.size());
                        val.forEach(pair -> {
                            list.add(pair.getSecond());
                        });
                        map.put(key, list.toArray(new DynamicObject[0]));
                    });
                    billData.setEntityData(map);
                    billData.setEntityId(exportContext.getMainEntityType().getName());
                    this.dispatcher.putToOutQueue(billData, retryCount);
                });
            }
        } catch (Throwable e) {
            // Any failure is logged, written to the export's error log and stops the main thread;
            // the finally block still releases the shared counters.
            log.error(e);
            this.dispatcher.getExportStart().writeErrorLog(e);
            // 中断主线程
            this.dispatcher.interruptMainThread();
        } finally {
            this.dispatcher.getExportStart().getMonitor()
                .addExpenseStatistics(DataLoadByQueryCfgTask.class, System.currentTimeMillis() - start, false);

            // In serial mode the dispatcher also holds a semaphore per task, released here
            // alongside the child-thread semaphore.
            if (this.dispatcher.getExportStart().getExportContext().isSerialModel()) {
                this.dispatcher.getSerialModelSemaphore().release();
            }
            this.childThreadMonitor.getAndDecrement();
            this.dispatcher.getChildThreadSemaphore().release();
        }

        return null;
    }

    /**
     * Builds one HRBaseServiceHelper per entity key and loads all of that key's ids in one call.
     * Ids that do not load are simply absent from the result.
     */
    private Map<Object, DynamicObject> loadDynamicObject(Map<String, Set<Object>> entityIdsMap) {
        Map<Object, DynamicObject> dysMap = Maps.newHashMapWithExpectedSize(16);
        entityIdsMap.forEach((key, val) -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(key);
            DynamicObject[] objectArray = helper.loadDynamicObjectArray(val.toArray());

            for (DynamicObject obj : objectArray) {
                dysMap.put(obj.getPkValue(), obj);
            }
        });
        return dysMap;
    }

    /**
     * computeIfAbsent treats a null value as absent, so each null placeholder is replaced by the
     * loaded object. An id that did not load stays null.
     */
    private void fillDynamicObject(Map<Object, DynamicObject> loadDynamicObject,
        List<Map<String, Map<Object, DynamicObject>>> dataList) {
        dataList.forEach(item -> {
            item.forEach((key, val) -> {
                val.keySet().forEach(id -> {
                    val.computeIfAbsent(id, va -> loadDynamicObject.get(id));
                });
            });
        });
    }

    /**
     * Sets each pair's object by id lookup; ids without a loaded object get null.
     */
    private void fillDynamicObjectPairs(Map<Object, DynamicObject> loadDynamicObject,
        List<Map<String, List<Pair<Object, DynamicObject>>>> dataList) {
        dataList.forEach(item -> {
            item.forEach((key, val) -> {
                val.forEach(pair -> {
                    pair.setSecond(loadDynamicObject.get(pair.getFirst()));
                });
            });
        });
    }

    private List<String> getAllJoinEntitys(QueryEntityType queryEntityType) {
        List<String> list = new LinkedList<>();
        list.add(queryEntityType.getEntityAlias());
        queryEntityType.getJoinEntitys().forEach(en -> {
            list.add(en.getAlias());
        });
        return list;
    }

    /**
     * Converts each record's alias to pair list into alias to id map. Repeated ids collapse to one
     * entry, with the last pair winning.
     */
    private List<Map<String, Map<Object, DynamicObject>>>
        transform(List<Map<String, List<Pair<Object, DynamicObject>>>> pairDataList) {
        List<Map<String, Map<Object, DynamicObject>>> queryDataList = Lists.newArrayListWithCapacity(pairDataList.size());
        pairDataList.forEach(map -> {
            Map<String, Map<Object, DynamicObject>> item = Maps.newHashMapWithExpectedSize(map.size());
            map.forEach((key, val) -> {
                Map<Object, DynamicObject> childItem = Maps.newHashMapWithExpectedSize(val.size());
                val.forEach(va -> {
                    childItem.put(va.getFirst(), va.getSecond());
                });
                item.put(key, childItem);
            });
            queryDataList.add(item);
        });
        return queryDataList;
    }

    /**
     * Merges every record's maps into one per alias; when two records hold the same id, the later
     * record's object wins.
     */
    private Map<String, Map<Object, DynamicObject>>
        transformToMap(List<Map<String, Map<Object, DynamicObject>>> mapList) {
        Map<String, Map<Object, DynamicObject>> map = Maps.newHashMapWithExpectedSize(6);
        mapList.forEach(row -> {
            row.forEach((key, val) -> {
                Map<Object, DynamicObject> objectMap = map.computeIfAbsent(key, va -> Maps.newHashMapWithExpectedSize(16));
                objectMap.putAll(val);
            });
        });
        return map;
    }

    /**
     * Aliases missing or empty in tmpMap leave their pairs unchanged. For a present alias, an id
     * not in its map gets null.
     */
    private void replaceDyForDataList(List<Map<String, List<Pair<Object, DynamicObject>>>> pairDataList,
        Map<String, Map<Object, DynamicObject>> tmpMap) {
        pairDataList.forEach(map -> {
            map.forEach((key, val) -> {
                Map<Object, DynamicObject> objectMap = tmpMap.get(key);
                val.forEach(va -> {
                    if (!ObjectUtils.isEmpty(objectMap)) {
                        DynamicObject dy = objectMap.get(va.getFirst());
                        va.setSecond(dy);
                    }
                });
            });
        });
    }
}
