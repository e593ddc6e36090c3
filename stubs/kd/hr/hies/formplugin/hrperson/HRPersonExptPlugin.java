// Stand-in for the HR library's export plugin of person entities: a plain plugin that takes part in no event.
package kd.hr.hies.formplugin.hrperson;

import kd.hr.expt.common.plugin.HRExportPlugin;

public class HRPersonExptPlugin implements HRExportPlugin {
}
