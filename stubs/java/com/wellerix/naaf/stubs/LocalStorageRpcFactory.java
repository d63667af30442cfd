// Stand-in for Google Cloud Storage: an in-memory storage that serves the files under $STORAGE_STUB_DIR,
// whose first folder level is the bucket and the rest of the path the object's name.
package com.wellerix.naaf.stubs;

import com.google.cloud.ServiceRpc;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.cloud.storage.contrib.nio.testing.LocalStorageHelper;
import com.google.cloud.storage.spi.StorageRpcFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class LocalStorageRpcFactory implements StorageRpcFactory {

    @Override
    public ServiceRpc create(StorageOptions options) {
        StorageOptions localOptions = LocalStorageHelper.getOptions();
        Storage storage = localOptions.getService();
        Path root = Path.of(System.getenv("STORAGE_STUB_DIR"));
        try (Stream<Path> paths = Files.walk(root)) {
            List<Path> files = paths.filter(Files::isRegularFile).map(root::relativize).toList();
            for (Path file : files) {
                String name = file.subpath(1, file.getNameCount()).toString();
                storage.create(BlobInfo.newBuilder(file.getName(0).toString(), name).build(),
                        Files.readAllBytes(root.resolve(file)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return localOptions.getRpc();
    }
}
