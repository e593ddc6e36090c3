/*
 * Carries the export settings a plugin may change right after the export context is built. These
 * are the write mode, the query-time standard, list-based selection, temp-table use, the Excel
 * split row limit and the custom query thread count. The engine fills it from the context, calls
 * the plugin, then copies every value back into the context.
 */
package kd.hr.expt.common.plugin;

import kd.bos.exception.KDBizException;
import kd.hr.expt.common.dto.ExportContext;
import kd.sdk.annotation.SdkPublic;

/***
 * 初始化上下文后事件参数
 */
@SdkPublic(scriptName = "初始化上下文后事件参数")
public class AfterInitContextArgs extends ExportBaseEventArgs {

	private static final long serialVersionUID = 8150572779147838909L;

	public AfterInitContextArgs(ExportContext context) {
		super(context);
	}

	private Boolean serialModel; // 写入模式: true串行 / false并行
	private Integer queyStandExpense;//数据准备总消耗标准值(ms)
	private Boolean isFilterToSelectByList; //是否使用选取列表,true-启用，false-不启用
	private Boolean allowUseTempTableBySelect; //是否使用临时表

	private Integer splitExcelMaxRowCount; //拆分excel最大行数

	private String cusQueryMaxThread; //自定义查询最大线程数
	
	public Boolean isSerialModel() {
		return serialModel;
	}

	public void setSerialModel(Boolean serialModel) {
		this.serialModel = serialModel;
	}

	public Boolean getFilterToSelectByList() {
		return isFilterToSelectByList;
	}

	public void setFilterToSelectByList(Boolean filterToSelectByList) {
		isFilterToSelectByList = filterToSelectByList;
	}

	public Integer getQueyStandExpense() {
		return queyStandExpense;
	}

	/**
	 * Rejects null and any value outside 1000–10000 ms with KDBizException. Both the engine's
	 * initial fill and any change a plugin makes must therefore supply a value in that range. For
	 * example, 500 throws, while 1000 and 10000 are kept.
	 */
	public void setQueyStandExpense(Integer queyStandExpense) {
		if (queyStandExpense == null
				|| queyStandExpense < 1000
				|| queyStandExpense > 10000) {
			// 允许设置值：1-10秒
			throw new KDBizException("please set queyStandExpense a legal value.");
		}
		this.queyStandExpense = queyStandExpense;
	}

	public Boolean getAllowUseTempTableBySelect() {
		return allowUseTempTableBySelect;
	}

	public void setAllowUseTempTableBySelect(Boolean allowUseTempTableBySelect) {
		this.allowUseTempTableBySelect = allowUseTempTableBySelect;
	}

	public Integer getSplitExcelMaxRowCount() {
		return splitExcelMaxRowCount;
	}

	/**
	 * Follows the same pattern with inclusive bounds of 100000 and 1048576. 1048576 is the row
	 * limit of an .xlsx sheet, so a split size can never be larger than one sheet.
	 */
	public void setSplitExcelMaxRowCount(Integer splitExcelMaxRowCount) {
		if (splitExcelMaxRowCount == null
				|| splitExcelMaxRowCount < 100000
				|| splitExcelMaxRowCount > 1048576) {
			// 允许设置值：100000 - 1048576
			throw new KDBizException("please set splitExcelMaxRowCount a legal value.");
		}
		this.splitExcelMaxRowCount = splitExcelMaxRowCount;
	}

	public String getCusQueryMaxThread() {
		return cusQueryMaxThread;
	}

	public void setCusQueryMaxThread(String cusQueryMaxThread) {
		this.cusQueryMaxThread = cusQueryMaxThread;
	}
}
