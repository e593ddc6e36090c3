/*
 * Turns platform dynamic objects into spreadsheet cells for an Excel template export. Each row is
 * a map from column index to a cell map holding style, val, col, key and sometimes isNumber or id.
 * convert walks the objects in order, formats one cell per configured field through formatValue,
 * and recurses into child entity formats. Every level shares one ExportTplDataConvertParam state:
 * current row, row number, the existing-row map and the last primary key. Because of this sharing,
 * child rows merge into their parent's row and later rows continue below them. filterFillField
 * separately prunes a format tree to the columns the template marks for prefilling.
 */
package kd.hr.expt.core.convert;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.PriceProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hr.impt.business.template.ExportTplDataConvertParam;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.CellStyle;

/**
 * <p>导出Excel模板预置数据转换</p>
 *
 */
public class ExportTplDataConverter {
    private static final Log log = LogFactory.getLog(ExportTplDataConverter.class);

    /**
     * 入口方法
     * @param param 转换参数
     * @param currentRowDatas 当前行数据列表
     * @param rowDataPkIds 行主键映射
     * @param adminDivisionMap 行政区映射
     */
    public static void convertForReflect(ExportTplDataConvertParam param, List<Map<Integer, Map<String, Object>>> currentRowDatas, Map<Integer, Map<String, Object>> rowDataPkIds, Map<Long, String> adminDivisionMap) {
        // Any exception from convert is logged and rethrown unchecked, so callers need not declare
        // ParseException. Rows already added to currentRowDatas and rowDataPkIds before the
        // failure stay in those caller-owned collections.
        try {
            convert(param, currentRowDatas, rowDataPkIds, adminDivisionMap);
        } catch (Exception e) {
            log.error("导出Excel模板预置数据失败.convertForReflect", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 数据转换
     * @param param 转换参数
     * @param currentRowDatas 当前行数据列表
     * @param rowDataPkIds 行主键映射
     * @param adminDivisionMap 行政区映射
     * @throws ParseException 解析异常
     */
    public static void convert(ExportTplDataConvertParam param, List<Map<Integer, Map<String, Object>>> currentRowDatas, Map<Integer, Map<String, Object>> rowDataPkIds, Map<Long, String> adminDivisionMap) throws ParseException {
        // Objects are processed in array order, and each one mutates param's counters. Row maps
        // are taken from the shared existRowDataMap where possible, so a child and its parent
        // write into the same map. Both the result list and the primary-key map are filled in
        // place.
        DynamicObject[] datas = param.getDatas();
        ExportDataWriterFormat dataWriterFormat = param.getDataWriterFormat();

        // The column count is used only as the initial capacity of new row maps.
        int colSize = dataWriterFormat.getFields().size();
        String mainEntityName = dataWriterFormat.getMainEntityName();

        ExportSheetStyle styles = param.getStyles();
        DynamicObject templateData = param.getTemplateData();
        // The template type selects import or export behaviour: which format attribute is read,
        // how multi-basedata keys are split, and whether a dotted basedata key is resolved to the
        // referenced entity's property.
        String tmpltype = templateData.getString("tmpltype");

        // This cache maps field key to combo value-to-name pairs. It is filled the first time a
        // dropdown column is met and reused for every later object in this call; each recursive
        // call builds its own.
        Map<String, Map<String, String>> dropdownList = Maps.newHashMapWithExpectedSize(10);
        // mainOrgId lives outside the loop. An object without the main org reuses the id found on
        // an earlier object, and the id stays 0 until one is found.
        long mainOrgId = 0L;

        for (DynamicObject data : datas) {
            // The row number is advanced before addRowDataPkIds, so primary keys are stored under
            // this object's row number.
            param.setRowNo(param.getRowNo() + 1);
            addRowDataPkIds(param, rowDataPkIds, data);

            DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();
            // For entity data with no main row data, the row is offset by the rows already
            // collected. For example, 3 collected rows and currentRow 0 give current row 3 + 0 + 1
            // = 4.
            int newBillStartIndex = 0;
            if (param.isEntityData() && param.getMainEntityRowData() == null) {
                newBillStartIndex = currentRowDatas.size();
            }
            param.setCurrentRow(newBillStartIndex + param.getCurrentRow() + 1);

            //获取或创建当前行数据
            Map<Integer, Map<String, Object>> rowData = dealChildOrEntryCopy(param, colSize);

            // The main org id only changes when the configured org property exists on this object
            // and holds a value; containsMainOrg guards the Long cast of its primary key.
            if (StringUtils.isNotEmpty(param.getMainOrg())) {
                if (containsMainOrg(param.getMainOrg(), data)) {
                    mainOrgId = (Long) data.getDynamicObject(param.getMainOrg()).getPkValue();
                }
            }

            //构建字段权限的规则
            FieldControlRule fieldControlRule = SensitiveFiledUtil.getFieldControlRule(mainOrgId, param.getFieldControlRules());

            //获取列数据
            Iterator<Map.Entry<String, Map<String, Object>>> iterator = dataWriterFormat.getFields().entrySet().iterator();
            // Each entry is one output column. The key is the field key, and the value carries
            // Prop, ColumnSeq, PropType, InputType and the format attributes.
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = iterator.next();

                Map<String, Object> value = next.getValue();
                Object prop = value.get("Prop");
                int col = (int) value.get("ColumnSeq");
                String propType = (String) value.get("PropType");
                String inputType = (String) value.get("InputType");
                // Import templates read the basedata display format from "imptattr"; all other
                // templates read it from "baseDataFormat".
                String baseinfoformat = (String) value.get(
                        TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)
                                ? "imptattr" : "baseDataFormat");

                String key = next.getKey();
                // A multi-basedata column such as "tags.number" reads data from "tags" only. For
                // import templates the suffix also becomes the format, so "tags.number" formats as
                // "number".
                if ("MulBasedataProp".equalsIgnoreCase(propType) && key.contains(".")) {
                    String[] split = StringUtils.split(key, ".");
                    key = split[0];
                    if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
                        if ("name".equalsIgnoreCase(split[1])) {
                            baseinfoformat = "name";
                        } else if ("number".equalsIgnoreCase(split[1])) {
                            baseinfoformat = "number";
                        }
                    }
                }

                // In entry formats, id and pid columns always read the row's own id or pid
                // property, whatever the column key is.
                if (dataWriterFormat.isEntryentity() && "id".equalsIgnoreCase(inputType)) {
                    key = "id";
                }

                if (dataWriterFormat.isEntryentity() && "pid".equalsIgnoreCase(inputType)) {
                    key = "pid";
                }

                // Person reference fields have their name or number column mapped to the person
                // source field, unless both number and name are shown together.
                if (prop instanceof IQueryProp) { // 人员信息引用字段
                    // 非编码名称格式时，将人员姓名、工号字段转换为对应的来源字段
                    if(!"number_name".equalsIgnoreCase(baseinfoformat)){
                        key = getHrPersonFieldKey(key, prop);
                    }
                }
                // Only the first key segment is checked against this object's properties. A column
                // whose root is missing still gets a cell: an empty string with the text style.
                String[] split = key.split("\\.");

                Map<String, Object> map;
                if (properties.containsKey(split[0])) {
                    // A dotted key is passed whole, so the value is read through the referenced
                    // object.
                    Object dataObj = data.get(key);
                    IDataEntityProperty iDataEntityProperty = properties.get(split[0]);
                    // For export templates, a dotted basedata key formats with the referenced
                    // entity's sub-property. For example, for "dept.level" the type of "level"
                    // decides number, date or text handling.
                    if (TemplateTypeEnum.EXPT.getCode().equalsIgnoreCase(tmpltype) && split.length > 1 && iDataEntityProperty instanceof IBasedataField) {
                        String baseEntityId = ((BasedataProp)iDataEntityProperty).getBaseEntityId();
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
                        iDataEntityProperty = dataEntityType.getProperty(split[1]);
                    }

                    // The dropdown map is built once per key and then reused for every following
                    // object.
                    if ("dropdownList".equalsIgnoreCase(inputType) && !dropdownList.containsKey(key)) {
                        dropdownList.put(key, parseDropdownListVal(data, key));
                    }

                    // The decimal scale defaults to the user's minimum currency fraction digits.
                    // Price fields switch to the control currency's priceprecision, and amount
                    // fields to its amtprecision, but only when that currency property exists on
                    // the row and is set.
                    CurrencyFormatObject currencyFormat = param.getUserFormat().getCurrencyFormat();
                    int relScale = currencyFormat.getMinimumFractionDigits();
                    if (prop instanceof PriceProp) {
                        String controlPropName = ((DecimalProp)prop).getControlPropName();
                        if (properties.containsKey(controlPropName)) {
                            DynamicObject currencyDyn = data.getDynamicObject(controlPropName);
                            if (ObjectUtils.isNotEmpty(currencyDyn)) {
                                relScale = currencyDyn.getInt("priceprecision");
                            }
                        }
                    } else if (prop instanceof AmountProp) {
                        String controlPropName = ((DecimalProp)prop).getControlPropName();
                        if (properties.containsKey(controlPropName)) {
                            DynamicObject currencyDyn = data.getDynamicObject(controlPropName);
                            if (ObjectUtils.isNotEmpty(currencyDyn)) {
                                relScale = currencyDyn.getInt("amtprecision");
                            }
                        }
                    }

                    // The cell is built from the possibly rewritten data key and the original
                    // column key. The original key is what formatValue stores under "key", so the
                    // cell keeps the configured column identity.
                    map = formatValue(mainEntityName, key, dataObj, data, inputType, col, next.getKey(), styles, dropdownList.get(key), baseinfoformat, tmpltype, iDataEntityProperty, relScale, adminDivisionMap);

                    // 脱敏处理
                    String val = (String) map.get("val");
                    // Only non-blank text goes through sensitive-field handling, and only when
                    // sensitive arguments are supplied. Whether the field may be exported comes
                    // from the org-specific rule, and the returned text replaces val.
                    if (!StringUtils.isBlank(val) && param.getSensitiveArgs() != null) {
                        boolean canExport = SensitiveFiledUtil.isCanExport(fieldControlRule, key);
                        ListField listField = new ListField(key);
                        listField.setSrcFieldProp((IDataEntityProperty)value.get("Prop"));
                        KeyValue kv = new KeyValue(key, dataObj);
                        val = (String) SensitiveFiledUtil.tryDeSensitiveValue(data, kv, listField, val, canExport, param.getSensitiveArgs(), dataWriterFormat.getEnityName());
                        map.put("val", val);
                    }

                } else {
                    // With no value, no property and scale 0, formatValue takes its null branch
                    // and produces an empty text cell.
                    map = formatValue(mainEntityName, key, null, data, inputType, col, next.getKey(), styles, dropdownList.get(key), baseinfoformat, tmpltype, null, 0, adminDivisionMap);
                }
                // Putting by column index overwrites any cell already there, including cells
                // copied from the parent row.
                rowData.put(col, map);
            }
            // A row is added to the result list only the first time its current row is seen. A
            // reused row is already in the list and has just been mutated in place.
            if (!param.getExistRowDataMap().containsKey(param.getCurrentRow())) {
                currentRowDatas.add(rowData);

                param.getExistRowDataMap().put(param.getCurrentRow(), rowData);
            }

            // These track the furthest row reached by any child format of this object.
            int maxCurrentRowNo = 0;
            int maxRowNo = 0;

            //递归处理体字段
            for (ExportDataWriterFormat format : dataWriterFormat.getNext()) {
                // The child collection is looked up by the child format's entity name on the
                // current object.
                DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection(format.getEnityName());
                // The child format is mutated to carry the root entity name, so style lookups at
                // every depth use the root entity.
                format.setMainEntityName(mainEntityName);
                ExportTplDataConvertParam childParam = new ExportTplDataConvertParam(dynamicObjectCollection.toArray(new DynamicObject[0]), format, styles, templateData, param.getFieldControlRules(), param.getMainOrg(), param.isFillParentDta(), param.getUserFormat());
                // 如果当前体数据为空，则不再遍历子节点
                if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    continue;
                }

                // 子体继承父实体的行号、父行数据、列信息和上一主键
                childParam.setCurrentRow(param.getCurrentRow() - 1);
                // Both counters start one below the parent's. The child's first increment lands on
                // the parent's row and row number, so the first child object fills the parent's
                // row and each later one adds a row beneath it.
                childParam.setRowNo(param.getRowNo() - 1);
                childParam.setParentRowData(rowData);
                childParam.setStartColumnNo(param.getStartColumnNo());
                // Sharing the existing-row map is what lets a child write into a row already
                // created by the parent or a sibling, instead of adding a duplicate row.
                childParam.setExistRowDataMap(param.getExistRowDataMap());
                childParam.setParentBillColSize(param.getParentBillColSize());
                // The parent's primary key is handed down so that entry rows can record it in
                // rowDataPkIds.
                childParam.setLastPkId(param.getLastPkId());

                // The recursion appends to the same result list and primary-key map as this call.
                convert(childParam, currentRowDatas, rowDataPkIds, adminDivisionMap);

                // 记录子体处理完成后的最大当前行号、行号
                if (childParam.getCurrentRow() > maxCurrentRowNo) {
                    maxCurrentRowNo = childParam.getCurrentRow();
                }
                if (childParam.getRowNo() > maxRowNo) {
                    maxRowNo = childParam.getRowNo();
                }
            }

            //实体数据以子体处理后的最大行号继续
            if (param.isEntityData() && maxRowNo > 0) {
                // Only entity data adopts the child maximum, so the next top-level object starts
                // below all rows its children produced. Other levels leave their own counters
                // unchanged here.
                param.setCurrentRow(maxCurrentRowNo);
                param.setRowNo(maxRowNo);
            }
        }
    }

    /**
     * 递归修正导出字段，去掉不符合条件的填充字段列
     * @param dataWriterFormats 导出格式列表
     * @param templateData 模板数据
     */
    public static List<ExportDataWriterFormat> filterFillField(List<ExportDataWriterFormat> dataWriterFormats,
                                                               DynamicObject templateData) {
        // Each template tree row names a field (fieldnumber), its child entity, its pid and its
        // import and condition flags.
        DynamicObjectCollection templateEntry =
                templateData.getDynamicObjectCollection("tpltreeentryentity");

        // 按子实体分组
        Map<String, List<DynamicObject>> rowsByChildEntity =
                templateEntry.stream().collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));

        // The groups are keyed by childentity, and each group's root row (pid 0) supplies the
        // entity number.
        String entityNumber = "";
        // This maps entity number to the set of fields to prefill; the inner map is used as a set,
        // with null values.
        Map<String, Map<String, Object>> needFillFields =
                Maps.newHashMapWithExpectedSize(rowsByChildEntity.size());
        // 收集各实体需要填充的字段
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator =
                rowsByChildEntity.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = iterator.next();

            Map<String, Object> fields = Maps.newHashMapWithExpectedSize(next.getValue().size());
            // The same fields map instance is stored for the root row, so fields collected after
            // the root row in the group still land in the registered set. The order of rows within
            // a group does not matter.
            for (DynamicObject row : next.getValue()) {
                String attr = row.getString("fieldnumber");

                // 导入且按条件取数的字段需要填充
                if (row.get("pid") != null && row.getLong("pid") != 0L) {
                    if (row.getBoolean("isimport") && row.getBoolean("iscondgetdata")) {
                        fields.put(attr, null);
                        continue;
                    }
                }

                // 根节点为实体，记录该实体需要填充的字段
                if (row.get("pid") != null && row.getLong("pid") == 0L) {
                    entityNumber = attr;
                    needFillFields.put(entityNumber, fields);
                    continue;
                }
            }
        }

        // Pruning mutates each format in place and then descends into its children using the same
        // entity's field set.
        for (ExportDataWriterFormat format : dataWriterFormats) {
            Map<String, Object> needFields = needFillFields.get(format.getEnityName());

            Iterator<Map.Entry<String, Map<String, Object>>> fieldIterator =
                    format.getFields().entrySet().iterator();
            while (fieldIterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = fieldIterator.next();
                //没有需要填充的字段，清空该实体的导出字段和子实体
                if (needFields.size() == 0) {
                    format.getFields().clear();
                    format.getNext().clear();
                    break;
                }

                // Columns outside the set are mostly kept. Only a multilang column "a.b" whose
                // base "a" is not needed, and a largetext "_tag" column whose base field is not
                // needed, are removed. For example, "desc_tag" goes unless "desc" is listed.
                if (!needFields.containsKey(next.getKey())) {
                    boolean canRemove = false;
                    String type = (String) next.getValue().get("InputType");
                    if ("multilang".equalsIgnoreCase(type)) {
                        String[] split = next.getKey().split("\\.");
                        if (split.length > 1 && !needFields.containsKey(split[0])) {
                            canRemove = true;
                        }
                    } else if ("largetext".equalsIgnoreCase(type) && next.getKey().endsWith("_tag")) {
                        String prop = StringUtils.substringBeforeLast(next.getKey(), "_tag");
                        if (!needFields.containsKey(prop)) {
                            canRemove = true;
                        }
                    }

                    if (canRemove) {
                        // Removal goes through the iterator, because removing from the map
                        // directly while iterating would throw ConcurrentModificationException.
                        fieldIterator.remove();
                    }
                }
            }

            // 递归修正导出字段，去掉不符合条件的预填充字段列
            filterNextFillField(format.getNext(), needFields);
        }

        // The input list itself is returned, with its formats already pruned.
        return dataWriterFormats;
    }

    private static Map<String, String> parseDropdownListVal(DynamicObject data, String fieldKey) {
        // A plain key reads the combo property on the object's own type. A key "a.b" reads combo
        // "b" on the type referenced by basedata "a". Both paths map stored value to display name,
        // and if a value repeats, the last item wins.
        String[] split = fieldKey.split("\\.");
        if (split.length == 1) {
            ComboProp comboProp = (ComboProp)data.getDynamicObjectType().getProperty(fieldKey);
            Map<String, String> map = Maps.newHashMapWithExpectedSize(comboProp.getComboItems().size());
            for (ValueMapItem item : comboProp.getComboItems()) {
                map.put(item.getValue(), item.getName().toString());
            }
            return map;
        }

        BasedataProp property = (BasedataProp) data.getDynamicObjectType().getProperty(split[0]);
        ComboProp comboProp = (ComboProp) property.getDynamicComplexPropertyType().getProperty(split[1]);
        Map<String, String> map = Maps.newHashMapWithExpectedSize(comboProp.getComboItems().size());
        for (ValueMapItem item : comboProp.getComboItems()) {
            map.put(item.getValue(), item.getName().toString());
        }
        return map;
    }

    /**
     * 递归处理体数据：递归修正导出字段，去掉不符合条件的填充字段列
     * @param nextFormats 子实体导出格式列表
     * @param needFields 需要填充的字段
     */
    private static void filterNextFillField(List<ExportDataWriterFormat> nextFormats,
                                            Map<String, Object> needFields) {
        // Child formats are pruned against the root entity's set. A column survives if its full
        // key or its first segment is listed. With the set {name}, "name.zh_CN" stays and "age" is
        // removed.
        for (ExportDataWriterFormat format : nextFormats) {
            Iterator<Map.Entry<String, Map<String, Object>>> fieldIterator =
                    format.getFields().entrySet().iterator();
            while (fieldIterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = fieldIterator.next();

                if (!needFields.containsKey(next.getKey())) {
                    String[] split = next.getKey().split("\\.");
                    if (split.length > 0 && !needFields.containsKey(split[0])) {
                        fieldIterator.remove();
                    }
                }
            }

            // 递归修正导出字段，去掉不符合条件的填充字段列
            filterNextFillField(format.getNext(), needFields);
        }
    }

    private static Map<String, Object> formatValue(String mainEntityName, String fieldName, Object dataObj, DynamicObject data,
        String inputType, int col, String key, ExportSheetStyle styles, Map<String, String> dropdownList, String baseinfoformat,
        String tmpltype, IDataEntityProperty iDataEntityProperty, int relScale, Map<Long, String> adminDivisionMap) throws ParseException {
        // The branch is chosen by the value's runtime type. Each branch sets a style and display
        // text, and some also set isNumber "Y" or the referenced id. A missing property is only
        // logged, although some branches cast and use it.
        if (ObjectUtils.isEmpty(iDataEntityProperty)) {
            log.warn("fieldName:{} trans iDataEntityProperty is null", fieldName);
        }
        String val = "";
        CellStyle style;

        // Style lookups use only the first key segment, while the full key is returned in the
        // cell.
        int index = fieldName.indexOf(".");
        if (index > 0) {
            fieldName = fieldName.substring(0, index);
        }
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        if (ObjectUtils.isEmpty(inputType)) {
            log.info("formatValue_inputType is null.mainEntityName:{},fieldName:{},col:{},key:{}",mainEntityName,fieldName,col, key);
        }
        // Non-null id and pid values are turned into strings so they take the String branch and
        // are written as text, never as formatted numbers.
        if (dataObj != null && ("id".equals(inputType) || "pid".equals(inputType))) {
            dataObj = String.valueOf(dataObj);
        }
        if (dataObj == null) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            val = "";
        } else if (dataObj instanceof Boolean) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            val = Boolean.TRUE.equals(dataObj)
                ? ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import") :
                ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import");
        } else if (dataObj instanceof Integer || dataObj instanceof Long) {
            // An integer time is turned into an HH:mm:ss string, parsed back, and re-formatted
            // with the time style's pattern. An empty result stays empty.
            if ("time".equals(inputType)) {
                style = styles.getContentTimeStyle(mainEntityName, fieldName);
                val = MethodUtil.formatTimeStr((Integer)dataObj);
                if (StringUtils.isNotEmpty(val)) {
                    val = HRDateTimeUtils.format(new SimpleDateFormat("HH:mm:ss").parse(MethodUtil.formatTimeStr((int)dataObj)), style.getDataFormatString());
                }
            } else if (iDataEntityProperty instanceof BasedataProp) {
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                val = dataObj.toString();
            }else {
                // Other integers use the field's zero-show flag: a zero is left blank unless
                // zeroShow is set.
                FieldProp fieldProp = (FieldProp)iDataEntityProperty;
                String tempval = String.valueOf(dataObj);
                boolean isZero = "0".equals(tempval);
                Map<String, Object> dataMap = Maps.newHashMap();
                dataMap.put("isZero", "N");
                style = styles.getContentDecimalStyle(mainEntityName, fieldName, dataMap);

                boolean zeroShow = fieldProp.isZeroShow();
                if (zeroShow || !"0".equals(tempval)) {
                    val = tempval;
                }
                boolean decimalTooBig = ListDataExporter.isDecimalTooBig(dataObj.toString());
                // Over-long integers are written as text. The "General" and "#,##0" patterns
                // collapse to "#", so the digits are kept without grouping.
                if (decimalTooBig) {
                    String dataFormatString = style.getDataFormatString();
                    if ("General".equals(dataFormatString)) {
                        dataFormatString = "#";
                    }
                    if (dataFormatString.equals("#,##0")) {
                        dataFormatString = "#";
                    }
                    style = styles.getContentTextStyle(mainEntityName, fieldName);
                    val = styles.parseDecimal(dataFormatString, new BigDecimal(val));
                } else {
                    // With a display format, non-zero values become formatted text and zero keeps
                    // its earlier text. Without one, the raw digits are flagged as numeric.
                    String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
                    boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
                    if (displayFormatStrExist) {
                        if (!isZero) {
                            val = styles.parseDecimal(displayFormatString, new BigDecimal(val));
                        }
                    } else {
                        map.put("isNumber", "Y");
                    }
                }
            }
        } else if (dataObj instanceof BigDecimal) {
            DecimalProp decimalProp = (DecimalProp)iDataEntityProperty;
            BigDecimal dataVal = (BigDecimal)dataObj;
            // Zero is detected after stripping trailing zeros, so "0.00" counts as zero.
            boolean isZero = "0".equals(dataVal.stripTrailingZeros().toString());
            Map<String, Object> dataMap = Maps.newHashMap();

            dataMap.put("isZero", "N");
            int scale;
            // Amounts and prices take the currency-derived scale from convert. Other decimals use
            // the property's own scale.
            if (iDataEntityProperty instanceof AmountProp || iDataEntityProperty instanceof PriceProp) {
                scale = relScale;
            } else {
                scale = decimalProp.getScale();
            }

            dataMap.put("scale", scale);

            String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
            boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);

            style = styles.getContentDecimalStyle(mainEntityName, fieldName, dataMap);

            boolean zeroShow = decimalProp.isZeroShow();

            // A zero with no display format becomes "0" only when zeroShow is set, and otherwise
            // stays blank.
            if (isZero && !displayFormatStrExist) {//为0且没有显示格式
                if (zeroShow) {// 为0且可显示，则显示0
                    val = "0";
                }
            } else if (displayFormatStrExist) { //有界面排版格式

                // The display format's decimal places are adjusted to the scale, and the result is
                // written as text.
                style = styles.getContentTextStyle(mainEntityName,fieldName);

                //按精度调整格式的小数位
                int dotInx = displayFormatString.indexOf(".");
                // A format with no dot gains exactly scale zeros. With scale 2, "#,##0" becomes
                // "#,##0.00"; with scale 3 it becomes "#,##0.000"; with scale 0 it stays "#,##0".
                if (dotInx < 0) {//无小数，则补足小数位
                    displayFormatString = displayFormatString.concat(".00")
                            .replaceAll("\\.00", scale > 0 ? String.format(".%0"+scale+"d", 0) : "");
                } else {
                    // Extra decimal places are cut from the end: "#,##0.0000" with scale 2 becomes
                    // "#,##0.00". A format with fewer places than the scale is left as it is.
                    int length = displayFormatString.length();
                    int scaleCur = length - dotInx - 1;
                    if (scaleCur > scale) {
                        displayFormatString = displayFormatString.substring(0, length-(scaleCur-scale));
                    }
                }

                val = styles.parseDecimal(displayFormatString, dataVal);

                // A pattern such as "#.00" renders values below one as ".50", so a leading zero is
                // added, giving "0.50".
                if (val.startsWith(".")) { // #.00 这种展示格式需要处理小于1根据格式展示 0.00
                    val = "0"+val;
                }

                // This strips trailing fraction zeros and then a bare trailing dot: "12.500"
                // becomes "12.5" and "100.00" becomes "100". The dot check keeps the zeros of
                // whole numbers.
                if (styles.getNoDisplayScaleZero(mainEntityName, fieldName) && val.indexOf(".") > 0) {
                    val = val.replaceAll("0+?$", "");
                    val = val.replaceAll("[.]$", "");
                }
            } else if (ListDataExporter.isDecimalTooBig(dataObj.toString())) {//设置为文本格式
                // Over-long decimals become text. Dropping the first four characters removes the
                // grouping, so "#,##0.00" becomes "0.00".
                String dataFormatString = style.getDataFormatString();
                if (dataFormatString.startsWith("#,##0.")) {
                    dataFormatString = dataFormatString.substring(4);
                }
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                val = styles.parseDecimal(dataFormatString, dataVal);

                if (styles.getNoDisplayScaleZero(mainEntityName, fieldName) && val.indexOf(".") > 0) {
                    val = val.replaceAll("0+?$", "");
                    val = val.replaceAll("[.]$", "");
                }
            } else {
                // The value is rounded through the style pattern and parsed back without commas.
                // If scale zeros are hidden, the trailing zeros are stripped and the style is
                // rebuilt with the smaller scale: 12.50 at scale 2 becomes 12.5 with a scale-1
                // style.
                String parseDecimalVal = styles.parseDecimal(style.getDataFormatString(), dataVal);
                dataVal = new BigDecimal(parseDecimalVal.replaceAll(",", ""));

                if (styles.getNoDisplayScaleZero(mainEntityName, fieldName)) {

                    dataVal = dataVal.stripTrailingZeros();
                    int scaleCur = dataVal.scale();
                    if (scaleCur < scale) {
                        dataMap.put("scale", scaleCur);
                        style = styles.getContentDecimalStyle(mainEntityName, fieldName, dataMap);
                    }
                }

                map.put("isNumber", "Y");
                val = dataVal.toPlainString();
            }
        } else if (dataObj instanceof Timestamp) {
            // Timestamp is checked before Date because it is a subclass of Date. A non-date
            // property is treated as a date-time property and adjusted by HIESUtil before
            // formatting.
            long timestamp = ((Timestamp)dataObj).getTime();
            if (!(iDataEntityProperty instanceof DateProp)){
                timestamp = HIESUtil.tranExptDateTimeProp(new Date(timestamp), (DateTimeProp)iDataEntityProperty, data).getTime();
            }

            String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
            boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
            if (displayFormatStrExist) {
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                val = HRDateTimeUtils.format(new Date(timestamp), displayFormatString);
            } else {
                if ("date".equals(inputType)) {
                    style = styles.getContentDateStyle(mainEntityName, fieldName);
                } else if ("datetime".equals(inputType)) {
                    style = styles.getContentDatetimeStyle(mainEntityName, fieldName);
                } else {
                    style = styles.getContentTextStyle(mainEntityName, fieldName);
                }
                val = HRDateTimeUtils.format(new Date(timestamp), style.getDataFormatString());

                // A year-only mask turns the cell into a numeric "#" style flagged as a number, so
                // the year is written as a number.
                String mask = styles.getMask(mainEntityName, fieldName);
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style = styles.getContentDecimalStyle(mainEntityName, fieldName, "#");
                    map.put("isNumber", "Y");
                }
            }
        } else if (dataObj instanceof Date) {
            // Plain dates are formatted the same way as timestamps but always use the date style,
            // with no time adjustment.
            String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
            boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
            if (displayFormatStrExist) {
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                val = HRDateTimeUtils.format((Date)dataObj, displayFormatString);
            } else {
                style = styles.getContentDateStyle(mainEntityName, fieldName);
                val = HRDateTimeUtils.format((Date)dataObj, style.getDataFormatString());

                String mask = styles.getMask(mainEntityName, fieldName);
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style = styles.getContentDecimalStyle(mainEntityName, fieldName, "#");
                    map.put("isNumber", "Y");
                }
            }
        } else if (dataObj instanceof DynamicObject) {
            // For a referenced object, basedata input shows its formatted name or number, varchar
            // shows its billno, and other input types leave the text empty. The primary key is
            // always recorded as id.
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            DynamicObject dy = (DynamicObject) dataObj;
            if ("basedata".equals(inputType)) {
                val = assembleBasedataDisplayName(dy, baseinfoformat, key);
            } else if ("varchar".equals(inputType)) {
                val = dy.getString("billno");
            }
            map.put("id", dy.getPkValue());
        } else if (dataObj instanceof MulBasedataDynamicObjectCollection) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection)dataObj;
            List<String> temp = new ArrayList<>(dynamicObjects.size());
            for (DynamicObject dy : dynamicObjects) {
                // Each link row holds the referenced object at property index 1. Rows without it
                // are skipped, so they add no empty entry between commas.
                DynamicObject dynamicObject = (DynamicObject)dy.get(1);
                if (dynamicObject == null) {
                    continue;
                }
                if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
                    temp.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat, key));
                } else {
                    String[] split = StringUtils.split(key, ".");
                    // In export templates with no format and a dotted key, each item's sub-field
                    // is formatted recursively with that field's own property. The cell takes the
                    // style of the last item formatted.
                    if (StringUtils.isEmpty(baseinfoformat) && split.length > 1) {
                        String datakey = null;
                        String entityId = dynamicObject.getDataEntityType().getName();
                        if (HRPersonUtil.isHRPersonEntity(entityId)) {
                            datakey = HRPersonUtil.getHRPersonQueryF7Key(split[1], entityId);
                        } else {
                            datakey = split[1];
                        }
                        Object subDataObj = dynamicObject.get(datakey);
                        IDataEntityProperty property = (IDataEntityProperty) MetadataServiceHelper.getDataEntityType(entityId).getAllFields().get(datakey);
                        Map<String, Object> result = formatValue(mainEntityName, fieldName, subDataObj, data, inputType, col, key, styles, dropdownList, baseinfoformat, tmpltype, property, 0, adminDivisionMap);
                        temp.add((String)result.get("val"));
                        style = (CellStyle)result.get("style");
                    } else {
                        temp.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat, key));
                    }
                }
            }
            // Items are joined with commas, so three tags give "a,b,c".
            val = String.join(",", temp);
        } else if (dataObj instanceof String) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            String strv = (String)dataObj;
            // Comma-separated codes are mapped to their names, and codes without a name are
            // dropped. With the map {A: Male}, "A,C" gives "Male".
            if ("dropdownList".equalsIgnoreCase(inputType)) {
                String[] split = strv.split(",");
                List<String> buildList = new ArrayList<>(split.length);
                for (String va : split) {
                    String vv = dropdownList.get(va);
                    if (StringUtils.isNotBlank(vv)) {
                        buildList.add(vv);
                    }
                }
                val = String.join(",", buildList);
            } else if ("largetext".equalsIgnoreCase(inputType)) {
                // A largetext companion column takes the style of its base field, with "_tag"
                // removed from the name.
                style = styles.getContentTextStyle(mainEntityName, fieldName.replace("_tag", ""));
                val = dataObj.toString();
            } else if (iDataEntityProperty instanceof AdminDivisionProp) {
                if (StringUtils.isNotBlank(dataObj)) {
                    // The value is parsed as a numeric division id and shown as its name, or as
                    // the raw id if no name is known. A non-numeric string throws
                    // NumberFormatException.
                    val = adminDivisionMap.getOrDefault(Long.valueOf(dataObj.toString()), dataObj.toString());
                }
            } else {
                val = dataObj.toString();
            }
        } else {
            // Any other type is written as its toString text with the text style.
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            val = dataObj.toString();
        }

        // These four entries are always present; isNumber and id are added only by the branches
        // above.
        map.put("style", style);
        map.put("val", val);
        map.put("col", col);
        map.put("key", key);
        return map;
    }

    /**
     * 组装成要展示的基础数据名称
     * @param dy 基础数据
     * @param baseinfoformat 展示格式：name、number 或 number_name
     * @param key 字段标识
     * @return 展示值
     */
    private static String assembleBasedataDisplayName(DynamicObject dy, String baseinfoformat, String key) {
        // The name and number fields are resolved first, then the format selects which field to
        // read. Person entities resolve fields through the HRPersonUtil mappings, and other
        // entities use the main name and number properties from MethodUtil. A null format matches
        // no case and yields an empty string, and number_name joins the number and the name with
        // "##", such as "001##Sales".
        if (StringUtils.isEmpty(baseinfoformat)) {
            log.info("assembleBasedataDisplayName_key:{},baseinfoformat is null", key);
        }

        String valtemp = "";
        String nameField = null;
        String numberField = null;
        String entityId = dy.getDataEntityType().getName();
        if (HRPersonUtil.isHRPersonEntity(entityId)) {
            Map<String, String> hrPersonColumnId = HRPersonUtil.getHRPersonColumnId2();
            LinkedHashMap<String, String> reversalMap = MethodUtil.reversalMap(hrPersonColumnId);
            Map<String, String> sourceField = HRPersonUtil.getHRPersonQuerySourceField(entityId);
            String lastKey = MethodUtil.getLastKey(key);
            // With format name, if the last key segment is in the reversed column-id map, the
            // person source name field is used; otherwise the segment itself is used. If the
            // object lacks that segment as a property, the source name field is used instead.
            if ("name".equalsIgnoreCase(baseinfoformat)) {
                if (reversalMap.containsKey(lastKey)) {
                    nameField = sourceField.get("name");
                } else {
                    nameField = lastKey;
                }

                if (!dy.containsProperty(lastKey)) {
                    nameField = sourceField.get("name");
                }
            } else if ("number".equalsIgnoreCase(baseinfoformat)) {
                if (reversalMap.containsKey(lastKey)) {
                    numberField = sourceField.get("number");
                } else {
                    numberField = lastKey;
                }

                if (!dy.containsProperty(lastKey)) {
                    numberField = sourceField.get("number");
                }
            } else if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                // With number_name and a dotted key, both fields start as the last segment and
                // fall back to the source fields when that property is absent. An undotted key
                // uses the source name and number fields directly.
                if (key.contains(".")) {
                    nameField = lastKey;
                    numberField = lastKey;

                    if (!dy.containsProperty(lastKey)) {
                        nameField = sourceField.get("name");
                    }
                    if (!dy.containsProperty(lastKey)) {
                        numberField = sourceField.get("number");
                    }
                } else {
                    nameField = sourceField.get("name");
                    numberField = sourceField.get("number");
                }
            }
        } else {
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityId);
            nameField = (String)bdMainProp.get("name");
            numberField = (String)bdMainProp.get("number");
        }

        switch (baseinfoformat == null ? "" : baseinfoformat) {
            case "name":
                valtemp = dy.getString(nameField);
                break;
            case "number":
                valtemp = dy.getString(numberField);
                break;
            case "number_name":
                valtemp = dy.getString(numberField) + "##" + dy.getString(nameField);
                break;
            default:
                break;
        }
        return valtemp;
    }

    private static boolean containsMainOrg(String mainOrg, DynamicObject row) {
        // This is true only when the property is declared on the row's type and currently holds an
        // object.
        IDataEntityType dataEntityType = row.getDataEntityType();
        return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
    }

    /**
     * 获取当前行数据，并按需填充父行的数据
     * @param param 导出模板预置数据构建参数
     * @param colSize column map size
     */
    private static Map<Integer, Map<String, Object>> dealChildOrEntryCopy(ExportTplDataConvertParam param, int colSize) {
        // A row already registered at the current row is reused, so parent and child cells share
        // one map. Otherwise a new insertion-ordered map is created.
        Map<Integer, Map<String, Object>> rowData = null;
        //看看当前处理的行，是否已提前创建实体行数据
        Map<Integer, Map<String, Object>> mainEntityRow = param.getExistRowDataMap().get(param.getCurrentRow());
        if (mainEntityRow != null) {
            rowData = mainEntityRow;
        } else {
            rowData = Maps.newLinkedHashMapWithExpectedSize(colSize);
        }

        //填充父行的数据内容
        if (param.isFillParentDta() && param.getParentRowData() != null) {
            // When parent filling is on, parent cells whose index plus one is at least the start
            // column are copied by reference, in parent order, up to parentBillColSize of them.
            // With start column 1 and size 3, the first three parent cells are copied.
            Iterator<Map.Entry<Integer, Map<String, Object>>> iterator = param.getParentRowData().entrySet().iterator();
            int count = 1;
            while (iterator.hasNext()) {
                Map.Entry<Integer, Map<String, Object>> next = iterator.next();
                if (next.getKey() + 1 >= param.getStartColumnNo()) {
                    if (count <= param.getParentBillColSize()) {
                        rowData.put(next.getKey(), next.getValue());
                        count++;
                    }
                }
            }
        }

        return rowData;
    }

    @ExcludeFromJacocoGeneratedReport
    private static String getHrPersonFieldKey(String key, Object prop) {
        // Only keys on person entities of the form "a.b" are rewritten. A matching name or number
        // column id is replaced by the entity's source field, and anything else, including a
        // malformed key that gets logged, is returned unchanged.
        String baseEntityId = ((IQueryProp)prop).getBaseEntityId();
        if (HRPersonUtil.isHRPersonEntity(baseEntityId)) {
            String[] split = key.split("\\.");
            if (split.length != 2) {
                log.error("getHrPersonFieldKey_key=" + key);
            } else {
                Map<String, Object> hrPersonColumnId = HRPersonUtil.getHRPersonColumnId();
                Map<String, String> sourceField = HRPersonUtil.getHRPersonQuerySourceField(baseEntityId);
                if (hrPersonColumnId.get("name").toString().equalsIgnoreCase(split[1])) {
                    key = split[0] + '.' + sourceField.get("name");
                } else if (hrPersonColumnId.get("number").toString().equalsIgnoreCase(split[1])) {
                    key = split[0] + '.' + sourceField.get("number");
                }
            }
        }
        return key;
    }

    private static void addRowDataPkIds(ExportTplDataConvertParam param, Map<Integer, Map<String, Object>> rowDataPkIds, DynamicObject data) {
        // Primary keys are grouped per row number. Entity data stores its own primary key under
        // its entity name and remembers it as lastPkId. Entry data stores that remembered key
        // under its parent entity's name, so every row number links back to its owning object.
        Map<String, Object> entityMap = rowDataPkIds.computeIfAbsent(param.getRowNo(), val -> Maps.newHashMapWithExpectedSize(6));
        if (param.isEntityData()) {
            entityMap.put(data.getDataEntityType().getName(), data.getPkValue());
            param.setLastPkId(data.getPkValue());
        } else {
            String parentName = data.getDataEntityType().getParent().getName();
            entityMap.put(parentName, param.getLastPkId());
        }
    }
}
