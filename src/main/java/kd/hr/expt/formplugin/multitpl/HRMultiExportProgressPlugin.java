/*
 * Reuses the inherited export progress handling unchanged for multi-entity export, adding only a
 * logger.
 */
package kd.hr.expt.formplugin.multitpl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.formplugin.HRExportProgressPlugin;

public final class HRMultiExportProgressPlugin extends HRExportProgressPlugin {

    private static final Log log = LogFactory.getLog(HRMultiExportProgressPlugin.class);

}
