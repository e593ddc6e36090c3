/*
 * Shows, in the entity-name column of a template selection list, the entities each template covers
 * as comma-joined text. For each row it reloads the template from hies_diaetplconf by the row's
 * primary key. It takes the main entity's alias, or its name if the alias is empty, and then each
 * related entity's alias or name in collection order.
 */
package kd.hr.expt.formplugin.multitpl;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.formplugin.ExptTplSelectPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public final class ExptMultiTplSelectPlugin extends ExptTplSelectPlugin {

    private static final Log LOGGER = LogFactory.getLog(ExptMultiTplSelectPlugin.class);
    /**
     * Bound to hies_diaetplconf, so a row's primary key must be an id of that entity for
     * loadSingle.
     */
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        Object pkValue = e.getRowData().getPkValue();
        // Only this column is reformatted; other columns keep what the parent set. Example: main
        // alias empty with entity name A, then relations with alias B and with no alias and name C
        // give A,B,C.
        if (e.getColKey().equals("entityname")) {

            DynamicObject dy = helper.loadSingle(pkValue);

            List<String> nameList = new LinkedList<>();

            String mainEntityAlias = dy.getString("mainentityalias");
            if (HRStringUtils.isNotEmpty(mainEntityAlias)) {
                nameList.add(mainEntityAlias);
            } else {
                nameList.add(dy.getString("entity.name"));
            }

            // 该模板的关联实体，优先使用别名
            DynamicObjectCollection entityrelations = dy.getDynamicObjectCollection("entityrelation");
            entityrelations.forEach(entityrelation -> {
                String name = entityrelation.getString("rentity.name");
                String rentityalias = entityrelation.getString("rentityalias");
                if (HRStringUtils.isNotEmpty(rentityalias)) {
                    nameList.add(rentityalias);
                } else {
                    nameList.add(name);
                }
            });
            e.setFormatValue(String.join(",",nameList));
        }
    }
}
