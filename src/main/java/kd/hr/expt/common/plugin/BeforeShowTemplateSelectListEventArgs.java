/*
 * Gives plugins the filters used when the export template list page opens. Plugins read or replace
 * qFilterList before the page is shown.
 */
package kd.hr.expt.common.plugin;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/***
 * 打开导出模板下载列表页面前事件参数
 */
@SdkPublic(scriptName = "打开导出模板下载列表页面前事件参数")
public class BeforeShowTemplateSelectListEventArgs extends ExportBaseEventArgs {

	private static final long serialVersionUID = 6443298767843295738L;

	public BeforeShowTemplateSelectListEventArgs(String extParams) {
		super(extParams);
	}

	/**
	 * Both Jackson and fastjson skip this field when serializing, so the QFilter objects never
	 * reach JSON. qFilterListStr is serialized, and only this class can assign it because its
	 * setter is private.
	 */
	@JsonIgnore
    @JSONField(serialize=false)
	private List<QFilter> qFilterList;
	private List<String> qFilterListStr;

	public List<QFilter> getqFilterList() {
		return qFilterList;
	}

	public void setqFilterList(List<QFilter> qFilterList) {
		this.qFilterList = qFilterList;
	}
	public List<String> getqFilterListStr() {
		return qFilterListStr;
	}

	private void setqFilterListStr(List<String> qFilterListStr) {
		this.qFilterListStr = qFilterListStr;
	}
}
