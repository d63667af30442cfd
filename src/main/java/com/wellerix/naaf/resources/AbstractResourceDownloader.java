/*
 * Base for downloaders that copy a source directory into a local folder, mapping each remote name
 * to a local file path.
 */
package com.wellerix.naaf.resources;

import java.io.File;
import java.nio.file.Path;

public abstract class AbstractResourceDownloader {

    public abstract void download(String sourceDirectory, File downloadDirectory);

    protected String substringAfter(String str, String separator) {
        // For example, ("conf/sub/n.txt", "conf/") yields "sub/n.txt"; a name without the
        // separator yields "", for which getDownloadPath returns null.
        int index = str.indexOf(separator);
        return index < 0 ? "" : str.substring(index + separator.length());
    }

    protected Path getDownloadPath(String filename, File downloadDirectory) {
        if (filename.isEmpty() || filename.endsWith("/")) {
            return null;
        }
        File file = new File(downloadDirectory, filename);
        file.getParentFile().mkdirs();
        return file.toPath();
    }
}
