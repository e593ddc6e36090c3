/*
 * Handles a click on the background task of an export: the global task names this class.
 */
package kd.hr.expt.business;

public class ExportTaskClick {
}
