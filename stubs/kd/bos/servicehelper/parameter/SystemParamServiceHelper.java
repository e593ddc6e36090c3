// Stand-in for the platform's system parameters: the data file's "customParams" object.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.CustomParam;
import standin.Store;

public class SystemParamServiceHelper {
    /**
     * Ignores param and returns the whole customParams object for every call, unlike the platform,
     * which loads only the parameters the CustomParam names.
     */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> params = new HashMap<>();
        JSONObject custom = Store.settings.getJSONObject("customParams");
        if (custom != null) {
            custom.forEach((k, v) -> params.put(k, String.valueOf(v)));
        }
        return params;
    }
}
