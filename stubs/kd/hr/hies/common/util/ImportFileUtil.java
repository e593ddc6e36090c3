// Stand-in for the HR library's attachment download: the url is a local file path, relative ones resolved against settings "baseDir".
package kd.hr.hies.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import standin.Store;

public final class ImportFileUtil {
    private ImportFileUtil() {
    }

    /** Copies the attachment to a temp file and returns its path. */
    public static String downloadAttachPanelFileToDisk(String url) throws IOException {
        Path source = Paths.get(url);
        String baseDir = Store.settings.getString("baseDir");
        if (!source.isAbsolute() && baseDir != null) {
            source = Paths.get(baseDir).resolve(url);
        }
        String name = source.getFileName().toString();
        Path target = Files.createTempFile("attach", name.substring(Math.max(0, name.lastIndexOf('.'))));
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return target.toAbsolutePath().toString();
    }
}
