/*
 * Tests downloading a directory from Cloud Storage. Files written under
 * $STORAGE_STUB_DIR/$STORAGE_BUCKET act as the bucket's objects. Downloading "conf" must place
 * each object below it in the temp folder at its path relative to "conf/".
 */
package com.wellerix.naaf.gcp.cloud.functions.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GcpCloudStorageResourceDownloaderTest {

    @Test
    void downloadsFilesUnderDirectoryKeepingSubFolders(@TempDir File downloadDirectory) throws Exception {
        Path bucket = Path.of(System.getenv("STORAGE_STUB_DIR"), System.getenv("STORAGE_BUCKET"));
        write(bucket.resolve("conf/flow.json"), "flow");
        write(bucket.resolve("conf/sub/nested.txt"), "nested");
        write(bucket.resolve("conf2/other.txt"), "other");

        new GcpCloudStorageResourceDownloader().download("conf", downloadDirectory);

        Path dir = downloadDirectory.toPath();
        assertEquals("flow", Files.readString(dir.resolve("flow.json")));
        assertEquals("nested", Files.readString(dir.resolve("sub/nested.txt")));
        // Files.walk keeps directory handles open until its stream is closed.
        try (Stream<Path> files = Files.walk(dir)) {
            // conf2/other.txt also begins with "conf", so this checks that a sibling folder whose
            // name only starts the same way is left out.
            assertTrue(files.noneMatch(file -> file.endsWith("other.txt")));
        }
    }

    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
