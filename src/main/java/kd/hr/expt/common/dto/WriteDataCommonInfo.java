/*
 * Carries the settings shared while exported data is written. These are the bill list and form
 * view, the sensitive-field and field-permission inputs, the column captions, the number-format
 * options, a Long-to-String adminDivisionMap and three sequence flags. Callers fill it through
 * setters, and later readers get the same objects back through getters. Nothing here computes or
 * checks a value, so every reference field other than idSetMap and zeroShow stays null until it is
 * set.
 */
package kd.hr.expt.common.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.permission.api.FieldControlRules;

public class WriteDataCommonInfo {
	private BillList billList;
	private IFormView view;
	private SensitiveArgs sensitiveArgs;
	private List<KeyValue> fieldCaptions;
	private FieldControlRules fieldControlRules;
	
	/**
	 * Starts as an empty HashMap, so getIdSetMap never returns null unless setIdSetMap is given
	 * null. The getter hands out the live map, so a caller that adds id sets changes this object's
	 * state.
	 */
	private Map<String,Set<Object>> idSetMap = new HashMap<>();
	
	private ListUserOption providerListUserOption;
	private boolean stripTrailingZeros;
	/**
	 * Also starts empty rather than null. Like idSetMap, the set returned by getZeroShow is the
	 * stored instance itself, not a copy.
	 */
	private Set<String> zeroShow = new HashSet<>();
	private FormatObject format;
	private Map<Long,String> adminDivisionMap;
	
	private FormatObject userFormat;
	
	/**
	 * These three flags are package-private, so code in kd.hr.expt.common.dto can read or write
	 * them directly as well as through the accessors. All three default to false.
	 */
	boolean showSeq;
	boolean existSeq;
	boolean existFSeq;
	
	
	public BillList getBillList() {
		return billList;
	}
	public void setBillList(BillList billList) {
		this.billList = billList;
	}
	public IFormView getView() {
		return view;
	}
	public void setView(IFormView view) {
		this.view = view;
	}
	public SensitiveArgs getSensitiveArgs() {
		return sensitiveArgs;
	}
	public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
		this.sensitiveArgs = sensitiveArgs;
	}
	public List<KeyValue> getFieldCaptions() {
		return fieldCaptions;
	}
	public void setFieldCaptions(List<KeyValue> fieldCaptions) {
		this.fieldCaptions = fieldCaptions;
	}
	public FieldControlRules getFieldControlRules() {
		return fieldControlRules;
	}
	public void setFieldControlRules(FieldControlRules fieldControlRules) {
		this.fieldControlRules = fieldControlRules;
	}
	public Map<String, Set<Object>> getIdSetMap() {
		return idSetMap;
	}
	/**
	 * Stores the caller's map reference as given, so later changes the caller makes to that map
	 * show up here too.
	 */
	public void setIdSetMap(Map<String, Set<Object>> idSetMap) {
		this.idSetMap = idSetMap;
	}
	public ListUserOption getProviderListUserOption() {
		return providerListUserOption;
	}
	public void setProviderListUserOption(ListUserOption providerListUserOption) {
		this.providerListUserOption = providerListUserOption;
	}
	public boolean isStripTrailingZeros() {
		return stripTrailingZeros;
	}
	public void setStripTrailingZeros(boolean stripTrailingZeros) {
		this.stripTrailingZeros = stripTrailingZeros;
	}
	public Set<String> getZeroShow() {
		return zeroShow;
	}
	public void setZeroShow(Set<String> zeroShow) {
		this.zeroShow = zeroShow;
	}
	public FormatObject getFormat() {
		return format;
	}
	public void setFormat(FormatObject format) {
		this.format = format;
	}
	public boolean isShowSeq() {
		return showSeq;
	}
	public void setShowSeq(boolean showSeq) {
		this.showSeq = showSeq;
	}
	public boolean isExistSeq() {
		return existSeq;
	}
	public void setExistSeq(boolean existSeq) {
		this.existSeq = existSeq;
	}
	public boolean isExistFSeq() {
		return existFSeq;
	}
	public void setExistFSeq(boolean existFSeq) {
		this.existFSeq = existFSeq;
	}
	public Map<Long, String> getAdminDivisionMap() {
		return adminDivisionMap;
	}
	public void setAdminDivisionMap(Map<Long, String> adminDivisionMap) {
		this.adminDivisionMap = adminDivisionMap;
	}
	public FormatObject getUserFormat() {
		return userFormat;
	}
	public void setUserFormat(FormatObject userFormat) {
		this.userFormat = userFormat;
	}
	
	
}
