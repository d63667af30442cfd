/*
 * Copies the blobs under a directory-like prefix of a Cloud Storage bucket, named by the
 * STORAGE_BUCKET environment variable, into a local download directory. download walks the listing
 * page by page, maps each blob name to a local path through the inherited getDownloadPath, and
 * writes the blob there.
 */
package com.wellerix.naaf.gcp.cloud.functions.resources;

import com.wellerix.naaf.resources.AbstractResourceDownloader;
import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcpCloudStorageResourceDownloader extends AbstractResourceDownloader {

    private static final Logger logger = LoggerFactory.getLogger(GcpCloudStorageResourceDownloader.class);

    private static final String STORAGE_BUCKET_ENV_VAR = "STORAGE_BUCKET";

    @Override
    public void download(final String sourceDirectory, final File downloadDirectory) {
        final String bucketName = System.getenv(STORAGE_BUCKET_ENV_VAR);
        // A trailing slash stops a prefix such as "flows" from matching "flows2/…" and lets
        // "flows/a.json" strip down to "a.json".
        final String bucketPrefix = sourceDirectory.endsWith("/") ? sourceDirectory : sourceDirectory + "/";

        Storage storage = StorageOptions.getDefaultInstance().getService();
        Page<Blob> page = storage.list(bucketName, Storage.BlobListOption.prefix(bucketPrefix));

        int downloadCount = 0;
        // The first page is handled even if it is empty, and the loop ends when getNextPage
        // returns null after the last page.
        do {
            for (Blob blob : page.getValues()) {
                String blobName = blob.getName();
                String filenameWithinSourceDir = substringAfter(blobName, bucketPrefix);
                Path filePath = getDownloadPath(filenameWithinSourceDir, downloadDirectory);
                // Blobs for which getDownloadPath gives null are skipped and are not counted.
                if (filePath == null) {
                    continue;
                }

                logger.info("Downloading {} to {}", blobName, filePath);
                blob.downloadTo(filePath);
                downloadCount++;
            }
        } while ((page = page.getNextPage()) != null);

        // Finding no blobs is logged only at debug level and is not treated as an error.
        if (downloadCount == 0) {
            logger.debug("Found no blobs in {}/{}", bucketName, bucketPrefix);
        }
    }
}
