/*
 * Static helpers that pack raw-data files into a ZIP and delete files afterwards. zip is
 * zipMultipleFiles called with a one-element list.
 */
package com.evberex.OrganizationUpdater.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the raw-data files that are uploaded to the server.
 */
public class ZipUtility {

    private ZipUtility() {
    }

    public static File zip(File file, String outputPath) throws IOException {
        return zipMultipleFiles(List.of(file), outputPath);
    }

    /**
     * Files that do not exist are left out of the archive.
     */
    public static File zipMultipleFiles(List<File> files, String outputPath) throws IOException {
        File zipFile = new File(outputPath);
        // An existing file at outputPath is overwritten. The stream is closed even when a copy
        // fails, which may leave a partial archive behind.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                // isFile skips missing paths and directories. Entries are stored by bare file
                // name, so two files with the same name in different folders make putNextEntry
                // throw on the duplicate.
                if (file.isFile()) {
                    zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zipOutputStream);
                    zipOutputStream.closeEntry();
                }
            }
        }
        return zipFile;
    }

    public static void deleteFile(File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }
}
