/*
 * Builds the list of export plugin class names for a set of entities. The history-model plugin is
 * added at most once, if any entity needs it. The person plugin is then added if the entity list
 * as a whole needs it. Only the two lookup helpers decide inclusion.
 */
package kd.hr.expt.business;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DefaultExportPluginService {

    /**
     * Class names added together when a history-model plugin is needed; an array so more names can
     * be listed without changing the loop.
     */
    private  static String []  hismodelPlugins =  new String[]{"kd.hr.hies.formplugin.hismodel.HisModelComHRExptPlugin"};
    private  static String []  hrPersonPlugins =  new String[]{"kd.hr.hies.formplugin.hrperson.HRPersonExptPlugin"};

    private static final String [] odcFilterPlugins =  new String[]{"kd.hr.hies.formplugin.odc.filter.OdcFilterExportPlugin"};
    private static final String [] odcFilterEntityIds = new String[]{"haos_adminorghrf7","hbpm_positionhrf7","hbpm_positionhrf7","hbjm_jobgradehr","hbjm_joblevelhr","hbjm_jobhr"};

    /**
     * Returns a new mutable list each call, so callers may append further plugins; history plugins
     * always come before person plugins.
     */
    public static List<String> getDefaultPlugins(List<String> entitys, DynamicObject templateData){
        List<String> list = new LinkedList<>();
        // A null or empty entity list yields an empty list without calling either helper.
        if(CollectionUtils.isEmpty(entitys)){
            return list;
        }
        //加载历史插件
        for(String entity : entitys){
            if(HIESUtil.needLoadHisModelPlugin(entity)) {
                List<String> collect = Arrays.stream(hismodelPlugins).collect(Collectors.toList());
                list.addAll(collect);
                // Stops after the first matching entity so the history plugins are added only once
                // even when several entities qualify.
                break;
            }
        }
        //加载人员插件
        if(TemplateFormCommonUtil.needLoadHRPersonplugin(entitys)){
            List<String> collect = Arrays.stream(hrPersonPlugins).collect(Collectors.toList());
            list.addAll(collect);
        }
        return list;
    }
}
