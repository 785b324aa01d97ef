package com.quatetro.wutil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * File helpers.
 */
public final class WFile {

    private WFile() {
    }

    /** Like {@link File#createTempFile(String, String, File)}, creating the directory when it is missing. */
    public static File createTempFile(String prefix, String suffix, File directory) throws IOException {
        FileUtils.forceMkdir(directory);
        return File.createTempFile(prefix, suffix, directory);
    }

    /**
     * Writes a ZIP archive of the files of the directory tree (entry names relative to the directory, with
     * '/' separators) to the stream, then closes the stream.
     */
    public static void zipDirectory(File directory, OutputStream out) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            String root = directory.getCanonicalPath();
            for (File file : FileUtils.listFiles(directory, null, true)) {
                String name = file.getCanonicalPath().substring(root.length() + 1);
                zip.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
                FileUtils.copyFile(file, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Deletes the content of the directory, and the directory itself when <code>deleteDirectory</code> is true.
     */
    public static void deleteDirectory(File directory, boolean deleteDirectory) throws IOException {
        if (deleteDirectory) {
            FileUtils.deleteDirectory(directory);
        } else {
            FileUtils.cleanDirectory(directory);
        }
    }

    /** Copies the bytes of the source file to the target file, replacing it. */
    public static void copyFileToFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }
}
