// Stand-in for the HR library's export plugin of history-model entities: a plain plugin that takes part in no event.
package kd.hr.hies.formplugin.hismodel;

import kd.hr.expt.common.plugin.HRExportPlugin;

public class HisModelComHRExptPlugin implements HRExportPlugin {
}
