/*
 * Holds the writing state for one export as it passes between the stages that produce the
 * spreadsheet. That state covers the export starter, the permission and sensitive-field inputs,
 * the sheet styles, the streaming POI workbook, the output file name and paths, and two completion
 * flags. The flags are volatile, so one thread can signal completion to another without locking. A
 * one-permit semaphore is there for callers that must take turns.
 */
package kd.hr.expt.common.dto;

import java.util.Map;
import java.util.concurrent.Semaphore;

import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportSheetStyle;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class WriteDataContext {
	/**
	 * With one permit, only one holder at a time can get past acquire until it calls release.
	 * Replacing it through setSemaphore leaves any thread that holds the old instance releasing
	 * that one, not the new one.
	 */
	private Semaphore semaphore =  new Semaphore(1);
	private ExportStart exportStart;
	private SensitiveArgs sensitiveArgs;
	private FieldControlRules fieldControlRules;
	private ExportSheetStyle styles;
	/**
	 * SXSSFWorkbook is Apache POI's streaming workbook. It keeps only a window of rows in memory
	 * and flushes earlier rows to temporary files.
	 */
	private SXSSFWorkbook wb;
	private String fileName;
	private String fileLocalPath;
	private String cusSheetfileLocalPath;
	/**
	 * Both flags start false. volatile makes a write from one thread visible to the next read on
	 * any other thread, but a check followed by a set across threads is still not atomic.
	 */
	private volatile boolean hasDataFinished = false;
	private volatile boolean hasgenFinished = false;
	
	private Map<Long,String> adminDivisionMap;
	private FormatObject userFormat;
	
	
	public String getFileLocalPath() {
		return fileLocalPath;
	}
	public void setFileLocalPath(String fileLocalPath) {
		this.fileLocalPath = fileLocalPath;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public Semaphore getSemaphore() {
		return semaphore;
	}
	public void setSemaphore(Semaphore semaphore) {
		this.semaphore = semaphore;
	}
	public FieldControlRules getFieldControlRules() {
		return fieldControlRules;
	}
	public void setFieldControlRules(FieldControlRules fieldControlRules) {
		this.fieldControlRules = fieldControlRules;
	}
	public ExportStart getExportStart() {
		return exportStart;
	}
	public void setExportStart(ExportStart exportStart) {
		this.exportStart = exportStart;
	}
	public SensitiveArgs getSensitiveArgs() {
		return sensitiveArgs;
	}
	public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
		this.sensitiveArgs = sensitiveArgs;
	}
	public ExportSheetStyle getStyles() {
		return styles;
	}
	public void setStyles(ExportSheetStyle styles) {
		this.styles = styles;
	}
	public SXSSFWorkbook getWb() {
		return wb;
	}
	public void setWb(SXSSFWorkbook wb) {
		this.wb = wb;
	}
	public boolean isHasDataFinished() {
		return hasDataFinished;
	}
	public void setHasDataFinished(boolean hasDataFinished) {
		this.hasDataFinished = hasDataFinished;
	}
	public boolean isHasgenFinished() {
		return hasgenFinished;
	}
	public void setHasgenFinished(boolean hasgenFinished) {
		this.hasgenFinished = hasgenFinished;
	}
	public String getCusSheetfileLocalPath() {
		return cusSheetfileLocalPath;
	}
	public void setCusSheetfileLocalPath(String cusSheetfileLocalPath) {
		this.cusSheetfileLocalPath = cusSheetfileLocalPath;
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
