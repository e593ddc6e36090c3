/*
 * Runs as an export worker that prepares one Excel write context and then turns queued bill data
 * into conversion tasks. At start it fills a shared WriteDataCommonInfo (list display options,
 * user format, desensitising args, field control rules), then builds a streaming workbook context.
 * For list exports this is a single sheet named after the form caption. For template exports it is
 * one sheet per entity, or sheets parsed from a custom template attachment. Once the context is in
 * the list it signals the WriteDataDispatcher through its context semaphore, then loops, pulling
 * batches and submitting ConvertDataByListTask or ConvertDataByTplTask with itself as owner. In
 * serial mode a one-permit semaphore lets only one submission go ahead until the permit is
 * returned.
 */
package kd.hr.expt.core.convert;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListGridView;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.expt.business.template.ExportByListHeaderWriter;
import kd.hr.expt.business.template.ExportByTplHeaderWriter;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataByTplContext;
import kd.hr.expt.common.dto.WriteDataCommonInfo;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.expt.core.write.WriteDataDispatcher;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.LocalTplPaser;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The constructor passes the export's data queue and convert queue to ExportWorker, so records
 * come from the first and tasks belong to the second; thread count is capped by
 * MCConfigConstant.getWorkerMaxThread().
 */
public class ConvertDataDispatcher extends ExportWorker {
    private static final Log log = LogFactory.getLog(ConvertDataDispatcher.class);
    /**
     * Holds a single permit and is used only when the export runs in serial model; call() takes
     * the permit before each task submission.
     */
    private Semaphore serialModelSemaphore = new Semaphore(1);
    /**
     * Built once by initCommonInfo and shared by every context; createTpl writes header results
     * (captions, seq flag, zero display, admin divisions, user format) back into it.
     */
    private WriteDataCommonInfo commonInfo;
    /**
     * Filled by initContextList with one context; call() picks its working context from here on
     * every loop pass.
     */
    private List<WriteDataContext> contextList = new ArrayList<>(2);

    public ConvertDataDispatcher(ExportStart exportStart) {
        super(ConvertDataDispatcher.class.getSimpleName(), exportStart, exportStart.getDataQueue(), exportStart.getConvertQueue(), true, MCConfigConstant.getWorkerMaxThread());
    }

    /**
     * Exposed so that tasks, which receive this dispatcher, can reach the serial-mode permit.
     */
    public Semaphore getSerialModelSemaphore() {
        return serialModelSemaphore;
    }

    public WriteDataCommonInfo getCommonInfo() {
        return commonInfo;
    }

    /**
     * Live list, not a copy; callers see contexts added later.
     */
    public List<WriteDataContext> getContextList() {
        return contextList;
    }

    @Override
    public Object call() throws Exception {
        // Start time for the worker's total expense figure recorded after the loop ends.
        long start = System.currentTimeMillis();

        // Copies the trace id of the export's request context onto this worker thread, so its log
        // lines join the same trace.
        MethodUtil.syncRequestTraceId(exportStart.getExportContext().getRc());

        log.info("ConvertDataDispatcher_started.");
        ExportContext exportContext = exportStart.getExportContext();
        try {
            // A failure here is logged, written to the export error log and interrupts the main
            // export thread; the loop below still checks the stop flags before doing work.
            initCommonInfo();
        } catch (Throwable e) {
            log.error(e);
            exportStart.writeErrorLog(e);
            super.interruptMainThread();
        }

        // Runs until the export is stopped or the inherited isEnd flag is set; each pass handles
        // one batch.
        while (!exportStart.isStoped() && !isEnd) {
            try {
                WriteDataContext currentContext = null;
                // Keeps the last context whose data is not finished; with the single context from
                // initContextList that is the context itself, or null once it has finished.
                for (WriteDataContext ctx : contextList) {
                    if (!ctx.isHasDataFinished()) {
                        currentContext = ctx;
                    }
                }

                List<BaseExportBillData> tempBilldatas;
                if ("ByList".equalsIgnoreCase(exportContext.getExportModle())) {
                    WriteDataByListContext listCurrentContext = (WriteDataByListContext)currentContext;
                    // List mode takes one record per batch, so each ListExportBillData gets its
                    // own task.
                    tempBilldatas = getBatchData(1);

                    // An empty batch restarts the loop, which re-checks the stop and end flags
                    // before asking again.
                    if (tempBilldatas.size() == 0) {
                        continue;
                    }

                    ListExportBillData data = (ListExportBillData)tempBilldatas.get(0);

                    if (exportStart.getExportContext().isSerialModel()) {
                        // Blocks until the previous holder returns the permit, so in serial model
                        // submissions happen one at a time.
                        this.serialModelSemaphore.acquire();
                    }

                    super.submitWithTimeOut(new ConvertDataByListTask(data, listCurrentContext, this));
                } else {
                    // Template mode asks for batches of up to 1000 records, and each batch is
                    // converted by one task.
                    tempBilldatas = getBatchData(1000);

                    if (tempBilldatas.size() == 0) {
                        continue;
                    }

                    if (exportStart.getExportContext().isSerialModel()) {
                        this.serialModelSemaphore.acquire();
                    }

                    super.submitWithTimeOut(new ConvertDataByTplTask(tempBilldatas, currentContext, this));
                }
            } catch (Throwable e) {
                // Any error in one pass, including an interrupted acquire, is logged and recorded,
                // and the main thread is interrupted; the loop does not exit by itself.
                log.error(e);
                exportStart.writeErrorLog(e);
                super.interruptMainThread();
            }
        }

        // end() runs before the elapsed time is reported under this worker's name.
        end();
        exportStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        return null;
    }

    /**
     * Order matters: the shared info must be complete before initContextList, because
     * createContext copies values out of commonInfo into the new context.
     */
    private void initCommonInfo() throws IOException, InterruptedException {
        ExportContext exportContext = exportStart.getExportContext();

        this.commonInfo = new WriteDataCommonInfo();
        this.commonInfo.setBillList(exportContext.getBillList());
        this.commonInfo.setView(exportContext.getFormView());

        // List display settings, user format and desensitising args are set only when the export
        // came from a list; template exports get field rules and a context only.
        if (exportContext.getBillList() != null) {
            ListUserOption listUserOption = exportContext.getBillList().getListUserOption();
            if (listUserOption == null) {
                listUserOption = new ListUserOption();
            }
            // The inverse of showZero, e.g. showZero false gives stripTrailingZeros true; a
            // missing user option is treated as a default ListUserOption.
            boolean stripTrailingZeros = !listUserOption.isShowZero();
            this.commonInfo.setStripTrailingZeros(stripTrailingZeros);

            FormatObject format = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
            this.commonInfo.setFormat(format);

            // The provider's option is kept separately from the list's own option and also
            // defaults to a new ListUserOption when absent.
            ListUserOption providerListUserOption = exportContext.getBillList().getListModel().getProvider().getListUserOption();
            if (providerListUserOption == null) {
                providerListUserOption = new ListUserOption();
            }
            this.commonInfo.setProviderListUserOption(providerListUserOption);
            this.commonInfo.setExistFSeq(exportContext.isExistFSeq());
            this.commonInfo.setExistSeq(exportContext.isExistSeq());


            initSensitiveArgs();
        }
        initFieldControlRules();
        initContextList();
    }


    private void initSensitiveArgs() {
        // List plugins get a chance to change the args through fireBeforeDesensitive; without a
        // list view the defaults are stored unchanged.
        SensitiveArgs sensitiveArgs = new SensitiveArgs(this);
        AbstractListViewPluginProxy proxy = getListPluginProxy();
        if (proxy != null) {
            proxy.fireBeforeDesensitive(sensitiveArgs);
        }

        this.commonInfo.setSensitiveArgs(sensitiveArgs);
    }

    private void initFieldControlRules() {
        ExportContext exportContext = exportStart.getExportContext();
        // Rules are looked up by the export's app id and main form id and are applied to every
        // context.
        this.commonInfo.setFieldControlRules(SensitiveFiledUtil.getFieldControlRulesByForm(exportContext.getAppId(), exportContext.getMainFormId()));
    }



    /**
     * Creates the only context (no seq, so the file name has no "(n)" suffix) and then hands it to
     * the writer.
     */
    private void initContextList() throws IOException, InterruptedException {

        WriteDataContext ctx = createContext(null);

        if ("ByList".equalsIgnoreCase(exportStart.getExportContext().getExportModle())) {
            // These values are set again after createContext because createTpl inside it may have
            // rewritten showSeq in commonInfo from this same context.
            WriteDataByListContext context = (WriteDataByListContext)ctx;
            context.setProviderListUserOption(this.commonInfo.getProviderListUserOption());
            context.setShowSeq(this.commonInfo.isShowSeq());
            context.setExistFSeq(this.commonInfo.isExistFSeq());
            context.setExistSeq(this.commonInfo.isExistSeq());
            // When a visible column group exists, data starts at row index 1.
            if (hasColumnGroup()) {
                context.setCurrentWriteRowIndex(1);
            }
        }

        // The context must be in the list before the release below, since releasing one permit on
        // the writer's context semaphore is what tells it a context is available.
        this.contextList.add(ctx);
        WriteDataDispatcher writeDataDispatcher = (WriteDataDispatcher)exportStart.getWorkers().get(WriteDataDispatcher.class.getSimpleName());
        writeDataDispatcher.getContextSemaphore().release();
    }

    private AbstractListViewPluginProxy getListPluginProxy() {
        IFormView view = exportStart.getExportContext().getFormView();
        // Only a ListView carries a list plugin proxy; any other view yields null and no plugin is
        // fired.
        if (view instanceof ListView) {
            return (AbstractListViewPluginProxy)view.getService(FormViewPluginProxy.class);
        }
        return null;
    }



    /**
     * Builds one write context for the current export mode; seq becomes a file-name suffix, e.g.
     * seq 2 with file name "emp" gives "emp(2).xlsx", while null gives "emp.xlsx". A custom
     * template attachment switches to getLocalTplWriteDataContext.
     */
    public WriteDataContext createContext(Integer seq) throws InterruptedException, IOException {
        ExportContext exportContext = exportStart.getExportContext();

        boolean useSharedStringTable = exportContext.getSysParam().getBoolean("usesharedstringstable");
        getExportStart().getMonitor().getExportTrace().getOther().put("usesharedstringstable", useSharedStringTable);
        // Streaming workbook keeping 5000 rows in memory, with compressed temp files; the shared
        // strings table is used only when the system parameter turns it on.
        SXSSFWorkbook wb = new SXSSFWorkbook(null, 5000, true, useSharedStringTable);

        String seqStr = seq == null ? "" : "(" + seq + ")";
        if ("ByList".equalsIgnoreCase(exportContext.getExportModle())) {
            WriteDataByListContext context = new WriteDataByListContext();
            context.setWb(wb);
            String caption = exportContext.getFormView().getFormShowParameter().getCaption();
            // Characters matched by SpecCharPattern are removed from the caption before it names
            // the sheet.
            caption = HIESConstant.SpecCharPattern.matcher(caption).replaceAll("");
            context.setFileName(exportContext.getFileName().concat(seqStr).concat(".xlsx"));
            context.setSheet(context.getWb().createSheet(caption));

            // For the first context this copies whatever captions commonInfo holds before
            // createTpl fills them from the header writer.
            context.setFieldCaptions(this.commonInfo.getFieldCaptions());

            ExportSheetStyle exportSheetStyle = ExcelStyleUtil.getByListExportSheetStyle(null, wb);
            context.setStyles(exportSheetStyle);
            context.setSensitiveArgs(this.commonInfo.getSensitiveArgs());
            context.setFieldControlRules(getCommonInfo().getFieldControlRules());
            context.setExportStart(getExportStart());
            context.setStripTrailingZeros(this.commonInfo.isStripTrailingZeros());
            context.setFormat(this.commonInfo.getFormat());
            if (hasColumnGroup()) {
                context.setCurrentWriteRowIndex(1);
            }
            context.setProviderListUserOption(this.commonInfo.getProviderListUserOption());
            context.setShowSeq(this.commonInfo.isShowSeq());
            context.setExistFSeq(this.commonInfo.isExistFSeq());
            context.setExistSeq(this.commonInfo.isExistSeq());
            // Writes the list header and stores its captions, seq flag and zero display back into
            // commonInfo.
            createTpl(context);
            return context;
        }


        DynamicObject tplDy = exportContext.getTpl();
        String tmplType = tplDy.getString("tmpltype");
        String mainEntityName = tplDy.getString("entity.name");
        // The entity name is first made legal for a sheet according to template type, then
        // de-duplicated against sheets already in wb.
        mainEntityName = HIESUtil.getLegalSheetName(mainEntityName, tmplType);
        mainEntityName = MethodUtil.checkSheetRepeatName(mainEntityName, mainEntityName, 0, wb);
        String mainEntityId = tplDy.getString("entity.id");
        String entitytype = tplDy.getString("entitytype");

        DynamicObjectCollection templateEntry = tplDy.getDynamicObjectCollection("tpltreeentryentity");
        HashBasedTable<String, String, String> basedataImpttrTable = HashBasedTable.create();
        // Maps child entity and field number to the import attribute, for rows whose imptattr is
        // non-empty; only the custom template path below uses it.
        templateEntry.stream().filter(dy -> StringUtils.isNotEmpty(dy.getString("imptattr"))).forEach(dy -> basedataImpttrTable.put(dy.getString("childentity"), dy.getString("fieldnumber"), dy.getString("imptattr")));


        String localPath = null;
        XSSFWorkbook wb0 = null;

        // A custom template attachment decides the path: none found runs the standard template
        // block, otherwise the method returns from getLocalTplWriteDataContext.
        List<Map<String, Object>> localAttachments = AttachmentServiceHelper.getAttachments(
                "hies_diaetplconf", exportContext.getTpl().getPkValue(), "attpanelapcustomtpl");
        if (!CollectionUtils.isNotEmpty(localAttachments)) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                    "hies_diaetplconf", exportContext.getTpl().getPkValue(), "attpanelapdescsheet");
            if (CollectionUtils.isNotEmpty(attachments)) {
                // The first description-sheet attachment is downloaded to disk and opened, and the
                // streaming workbook then wraps it, so its existing sheets stay in the output and
                // the workbook created above is dropped.
                localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String)attachments.get(0).get("url"));
                wb0 = new XSSFWorkbook(localPath);
            }
            wb = (wb0 != null) ? new SXSSFWorkbook(wb0, 5000, true) : wb;

            ExportSheetStyle styles = ExcelStyleUtil.getExportSheetStyle(exportContext.getTpl(), wb);

            // A merge column adds one header row, so each start row below is one higher when
            // needMerge is true.
            boolean needMerge = styles.isExistMergeCol(mainEntityId);

            WriteDataByTplContext context;
            // MEMS gets one sheet per entity with per-sheet maps, MESS gets a single main sheet,
            // and any other type is handled as SE with a single sheet.
            switch (entitytype) {
                case "MEMS":
                    context = new WriteDataByMEMSContext();
                    context.setWb(wb);

                    DynamicObjectCollection entityrelation = exportContext.getTpl().getDynamicObjectCollection("entityrelation");

                    // Sized for the main entity plus each related entity.
                    Map<String, SXSSFSheet> sheetMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
                    Map<String, String> sheetNameMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
                    Map<String, Integer> sheetRowIndexMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
                    Map<String, String> entitySheetMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);


                    // A non-blank alias, made legal and de-duplicated, replaces the main entity name as
                    // the sheet name.
                    String mainEntityAlias = exportContext.getTpl().getString("mainentityalias");
                    if (HRStringUtils.isNotBlank(mainEntityAlias)) {
                        mainEntityName = HIESUtil.getLegalSheetName(mainEntityAlias, tmplType);
                        mainEntityName = MethodUtil.checkSheetRepeatName(mainEntityName, mainEntityName, 0, wb);
                    }


                    SXSSFSheet mainSheet = context.getWb().createSheet(mainEntityName);
                    sheetMap.put(mainEntityName, mainSheet);
                    sheetNameMap.put(mainEntityId, mainEntityName);
                    if ("IMPT".equalsIgnoreCase(tmplType)) {
                        // Import templates start data lower on the main sheet, e.g. IMPT with a
                        // merge column starts at row 5 and without one at row 4; other types start
                        // at 1 or 0.
                        sheetRowIndexMap.put(mainEntityName, needMerge ? 5 : 4);
                    } else {
                        sheetRowIndexMap.put(mainEntityName, needMerge ? 1 : 0);
                    }
                    entitySheetMap.put(mainEntityId, mainEntityName);
                    // Each related entity gets its own sheet, named by alias if present, made
                    // legal and de-duplicated; its start row is 4 or 3 for IMPT and 1 or 0
                    // otherwise.
                    for (DynamicObject child : entityrelation) {
                        String childName = child.getString("rentity.name");
                        String childId = child.getString("rentity.id");

                        String subEntityAlias = child.getString("rentityalias");
                        if (HRStringUtils.isNotBlank(subEntityAlias)) {
                            childName = subEntityAlias;
                        }

                        childName = HIESUtil.getLegalSheetName(childName, tmplType);
                        childName = MethodUtil.checkSheetRepeatName(childName, childName, 0, wb);

                        sheetMap.put(childName, context.getWb().createSheet(childName));
                        sheetNameMap.put(childId, childName);
                        // Recomputed for each child, so it reflects only that child's merge
                        // columns.
                        needMerge = styles.isExistMergeCol(childId);
                        if ("IMPT".equalsIgnoreCase(tmplType)) {
                            sheetRowIndexMap.put(childName, needMerge ? 4 : 3);
                        } else {
                            sheetRowIndexMap.put(childName, needMerge ? 1 : 0);
                        }
                        entitySheetMap.put(childId, childName);
                    }
                    ((WriteDataByMEMSContext)context).setEntitySheetMap(entitySheetMap);
                    ((WriteDataByMEMSContext)context).setSheetMap(sheetMap);
                    ((WriteDataByMEMSContext)context).setSheetNameMap(sheetNameMap);
                    ((WriteDataByMEMSContext)context).setSheetCurrentWriteRowIndexMap(sheetRowIndexMap);
                    break;
                case "MESS":
                    context = new WriteDataByMESSContext();
                    // Same alias rule as MEMS, but all data goes to one sheet whose start row uses
                    // the main entity's needMerge.
                    mainEntityAlias = exportContext.getTpl().getString("mainentityalias");
                    if (HRStringUtils.isNotBlank(mainEntityAlias)) {
                        mainEntityName = HIESUtil.getLegalSheetName(mainEntityAlias, tmplType);
                        mainEntityName = MethodUtil.checkSheetRepeatName(mainEntityName, mainEntityName, 0, wb);
                    }
                    ((WriteDataByMESSContext)context).setMainEntitySheetName(mainEntityName);
                    // Created on wb directly because this context gets its workbook only at the
                    // shared setWb below.
                    SXSSFSheet sheet1 = wb.createSheet(mainEntityName);
                    ((WriteDataByMESSContext)context).setSheet(sheet1);
                    if ("IMPT".equalsIgnoreCase(tmplType)) {
                        ((WriteDataByMESSContext)context).setCurrentWriteRowIndex(needMerge ? 5 : 4);
                    } else {
                        ((WriteDataByMESSContext)context).setCurrentWriteRowIndex(needMerge ? 1 : 0);
                    }
                    break;
                default:
                    context = new WriteDataBySEContext();
                    context.setWb(wb);
                    mainEntityAlias = exportContext.getTpl().getString("mainentityalias");
                    if (HRStringUtils.isNotBlank(mainEntityAlias)) {
                        mainEntityName = HIESUtil.getLegalSheetName(mainEntityAlias, tmplType);
                        mainEntityName = MethodUtil.checkSheetRepeatName(mainEntityName, mainEntityName, 0, wb);
                    }
                    ((WriteDataBySEContext)context).setMainEntitySheetName(mainEntityName);
                    SXSSFSheet sheet = wb.createSheet(mainEntityName);
                    ((WriteDataBySEContext)context).setSheet(sheet);
                    if ("IMPT".equalsIgnoreCase(tmplType)) {
                        ((WriteDataBySEContext)context).setCurrentWriteRowIndex(needMerge ? 5 : 4);
                    } else {
                        ((WriteDataBySEContext)context).setCurrentWriteRowIndex(needMerge ? 1 : 0);
                    }
                    break;
            }
            // Settings shared by all template types; localPath stays null when no description
            // sheet was downloaded.
            context.setCusSheetfileLocalPath(localPath);
            context.setWb(wb);
            context.setStyles(styles);
            context.setSensitiveArgs(this.commonInfo.getSensitiveArgs());
            context.setFieldControlRules(this.commonInfo.getFieldControlRules());
            // Read from commonInfo before createTpl, so the first context gets whatever commonInfo
            // held before this header was written.
            context.setAdminDivisionMap(this.commonInfo.getAdminDivisionMap());
            context.setUserFormat(this.commonInfo.getFormat());
            context.setExportStart(getExportStart());
            context.setFileName(exportContext.getFileName().concat(seqStr).concat(".xlsx"));
            // Writes the template header and copies its admin division map and user format back
            // into commonInfo.
            createTpl(context);
            return context;
        }

        return getLocalTplWriteDataContext(exportContext, tplDy, entitytype, basedataImpttrTable, localAttachments);
    }

    /**
     * Builds a template context from the first custom template attachment; LocalTplPaser reads the
     * workbook and fills the sheet, start-row, entity-to-sheet and column-count maps and returns
     * the data writer formats. No header is written here, unlike the standard path, and the file
     * name never gets a seq suffix.
     */
    private WriteDataContext getLocalTplWriteDataContext(ExportContext exportContext, DynamicObject tplDy, String entitytype, HashBasedTable<String, String, String> basedataImpttrTable, List<Map<String, Object>> localAttachments) throws IOException {
        String localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String)localAttachments.get(0).get("url"));
        XSSFWorkbook wb0 = new XSSFWorkbook(localPath);
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(wb0, 5000, true);
        ExportSheetStyle styles = ExcelStyleUtil.getExportSheetStyle(exportContext.getTpl(), sxssfWorkbook);
        Map<String, SXSSFSheet> sheetMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Integer> sheetStartRowIndexMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> entityToSheetMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Integer> sheetColumCountMap = Maps.newHashMapWithExpectedSize(16);

        List<ExportDataWriterFormat> dataWriterFormats = LocalTplPaser.getLocalTplDataWriterFormat(sxssfWorkbook, tplDy, entityToSheetMap, sheetStartRowIndexMap, basedataImpttrTable, sheetMap, sheetColumCountMap);
        WriteDataByTplContext context;
        switch (entitytype) {
            case "MEMS":
                // MEMS keeps all parsed maps, so each entity writes to its own sheet from its
                // parsed start row.
                context = new WriteDataByMEMSContext();
                ((WriteDataByMEMSContext)context).setEntitySheetMap(entityToSheetMap);
                ((WriteDataByMEMSContext)context).setSheetMap(sheetMap);
                ((WriteDataByMEMSContext)context).setSheetCurrentWriteRowIndexMap(sheetStartRowIndexMap);
                ((WriteDataByMEMSContext)context).setSheetColumCountMap(sheetColumCountMap);
                break;
            case "MESS":
                context = new WriteDataByMESSContext();
                ((WriteDataByMESSContext)context).setSheet(sheetMap.values().stream().findFirst().get());
                ((WriteDataByMESSContext)context).setCurrentWriteRowIndex(sheetStartRowIndexMap.values().stream().findFirst().get());
                break;
            default:
                context = new WriteDataBySEContext();
                ((WriteDataBySEContext)context).setSheet(sheetMap.values().stream().findFirst().get());
                ((WriteDataBySEContext)context).setCurrentWriteRowIndex(sheetStartRowIndexMap.values().stream().findFirst().get());
                break;
        }
        context.setCusSheetfileLocalPath(localPath);
        context.setStyles(styles);
        context.setWb(sxssfWorkbook);
        context.setSensitiveArgs(this.commonInfo.getSensitiveArgs());
        context.setFieldControlRules(this.commonInfo.getFieldControlRules());
        context.setExportStart(getExportStart());
        context.setFileName(exportContext.getFileName().concat(".xlsx"));
        context.setDataWriterFormats(dataWriterFormats);
        context.setUserFormat(this.commonInfo.getFormat());
        return context;
    }

    /**
     * Dispatches on export mode: "Tpl" and "ByList" each write their header and copy results into
     * commonInfo, while any other mode writes nothing; the elapsed time is always recorded under
     * "createTpl".
     */
    private void createTpl(WriteDataContext context) {
        long start = System.currentTimeMillis();
        if ("Tpl".equalsIgnoreCase(exportStart.getExportContext().getExportModle())) {
            WriteDataByTplContext tplContext = (WriteDataByTplContext)context;
            ExportByTplHeaderWriter writer = new ExportByTplHeaderWriter(tplContext);

            writer.createExcelHeader();

            // Later contexts built by createContext read these values from commonInfo.
            this.commonInfo.setAdminDivisionMap(tplContext.getAdminDivisionMap());
            this.commonInfo.setFormat(tplContext.getUserFormat());
        } else if ("ByList".equalsIgnoreCase(exportStart.getExportContext().getExportModle())) {
            WriteDataByListContext listContext = (WriteDataByListContext)context;
            ExportByListHeaderWriter headerWriter = new ExportByListHeaderWriter(listContext);

            headerWriter.createExcelHeader();

            this.commonInfo.setFieldCaptions(listContext.getFieldCaptions());
            this.commonInfo.setShowSeq(listContext.isShowSeq());
            this.commonInfo.setZeroShow(listContext.getZeroShow());
        }

        exportStart.getMonitor().addExpenseStatistics("createTpl", System.currentTimeMillis() - start, true);
    }

    /**
     * Needs a non-null bill list; scans the list control named "gridview" for column groups. A
     * group counts when it has no user column settings or when its "visible" setting equals 11,
     * and any such group makes the result true.
     */
    private boolean hasColumnGroup() {
        // An AtomicBoolean is used because the lambdas below cannot assign a local variable.
        AtomicBoolean has =new AtomicBoolean(false);
        List<Control> containers = exportStart.getExportContext().getBillList().getItems();
        containers.forEach(control -> {
            if (control.getKey().equals("gridview")) {
                ListGridView gridView = (ListGridView)control;
                gridView.getItems().forEach(item -> {
                    if (item instanceof ListColumnGroup) {
                        Map<String, Object> userConfigColumnSettings = ((ListColumnGroup)item).getUserConfigColumnSettings();
                        if (userConfigColumnSettings != null) {
                            Object visible = ((ListColumnGroup)item).getUserConfigColumnSettings().get("visible");
                            if (visible.equals(11)) {
                                has.set(true);
                            }
                        } else {
                            has.set(true);
                            log.info("hasColumnGroup userConfigColumnSettings is null");
                        }
                    }
                });
            }
        });
        log.info("hasColumnGroup_ret=" + has.get());
        return has.get();
    }

}
