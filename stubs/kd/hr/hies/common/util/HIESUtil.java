// Stand-in for the HR library's helpers: legal sheet names, history-model entities (settings "hisModelEntities"), date-time export.
package kd.hr.hies.common.util;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.hr.hies.common.constant.HIESConstant;
import standin.Store;

public final class HIESUtil {
    private HIESUtil() {
    }

    public static boolean needLoadHisModelPlugin(String entity) {
        return listed("hisModelEntities", entity);
    }

    /** Drops the characters Excel forbids in sheet names and cuts to 31 characters. */
    public static String getLegalSheetName(String name, String tmplType) {
        String legal = HIESConstant.SpecCharPattern.matcher(name == null ? "" : name).replaceAll("").trim();
        if (legal.isEmpty()) {
            legal = "Sheet";
        }
        return legal.length() > 31 ? legal.substring(0, 31) : legal;
    }

    /** The stand-in platform keeps every date-time in one time zone, so the value is exported as stored. */
    public static Date tranExptDateTimeProp(Date date, DateTimeProp prop, DynamicObject data) {
        return date;
    }

    static boolean listed(String setting, String entity) {
        JSONArray list = Store.settings.getJSONArray(setting);
        return list != null && entity != null && list.stream().anyMatch(e -> entity.equalsIgnoreCase(String.valueOf(e)));
    }
}
