/*
 * Holds what a plugin can read or change before the user confirmation message is shown. That
 * covers the entity display name, the tip text, and the page, form and query entity ids. It is
 * built from extParams alone, so the inherited pluginContext stays null unless it is set.
 */
package kd.hr.expt.common.plugin;

import kd.sdk.annotation.SdkPublic;

/***
 * 显示用户提示信息之前事件参数
 */
@SdkPublic(scriptName = "显示用户提示信息之前事件参数")
public class BeforeShowConfirmMessageEventArgs extends ExportBaseEventArgs {

	private static final long serialVersionUID = -2032566082387519975L;
	
	public BeforeShowConfirmMessageEventArgs(String extParams) {
		super(extParams);
	}

    private String entityNameDesc; // 对象描述(显示名称)
	private String tips;//用户提示信息
	
	private String pageId;
	private String formId;
	private String queryEntityId;
	private String customFileName; //自定义文件名称
	
	public String getEntityNameDesc() {
		return entityNameDesc;
	}
	public void setEntityNameDesc(String entityNameDesc) {
		this.entityNameDesc = entityNameDesc;
	}
	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}


	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getQueryEntityId() {
		return queryEntityId;
	}

	public void setQueryEntityId(String queryEntityId) {
		this.queryEntityId = queryEntityId;
	}

	/**
	 * customFileName is deprecated. Its value is stored and returned unchanged, with no other
	 * logic attached here.
	 */
	@Deprecated
	public String getCustomFileName() {
		return customFileName;
	}

	@Deprecated
	public void setCustomFileName(String customFileName) {
		this.customFileName = customFileName;
	}
}
