// Stand-in for the platform's permission service: the data file's "permissions" {entity: [permission items of the user]}.
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        JSONObject permissions = Store.settings.getJSONObject("permissions");
        JSONArray items = permissions == null ? null : permissions.getJSONArray(entity);
        return items != null && items.contains(permItemId);
    }
}
