// Stand-in for the HR library's Excel helpers: the download url of an exported file.
package kd.hr.hies.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ExcelUtil {
    private ExcelUtil() {
    }

    public static String getDownloadUrl(String filePatch, String entityNumber, String appId) {
        return "download?file=" + URLEncoder.encode(filePatch, StandardCharsets.UTF_8) + "&entity=" + entityNumber + "&app=" + appId;
    }
}
