// Stand-in for the platform's attachment service: the data file's "attachments" list of {formId, pk, panel, name, url}.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        List<Map<String, Object>> found = new ArrayList<>();
        JSONArray all = Store.settings.getJSONArray("attachments");
        for (int i = 0; all != null && i < all.size(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (formId.equals(a.getString("formId")) && String.valueOf(pk).equals(a.getString("pk"))
                    && panelKey.equals(a.getString("panel"))) {
                found.add(a);
            }
        }
        return found;
    }
}
