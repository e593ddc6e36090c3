// Stand-in for the platform's user format service: the data file's "userFormat" {"currencyScale": n}, 2 by default.
package kd.bos.servicehelper.inte;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.FormatObject;
import standin.Store;

public class InteServiceHelper {
    public static FormatObject getUserFormat(long userId) {
        JSONObject format = Store.settings.getJSONObject("userFormat");
        int scale = format == null || !format.containsKey("currencyScale") ? 2 : format.getIntValue("currencyScale");
        return new FormatObject(new CurrencyFormatObject(scale));
    }
}
