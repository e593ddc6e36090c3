/*
 * Called back when the background task of an export ends: the global task names this class.
 */
package kd.hr.expt.business;

public class ExportCallBack {
}
