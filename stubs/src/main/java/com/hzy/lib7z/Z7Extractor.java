/*
 * Stand-in for the lib7z library's extractor (no registry serves lib7z; the real one is native):
 * extracts a .7z archive with commons-compress, calling the callback in lib7z's order: onStart,
 * onGetFileNum, onProgress for each entry, then onSucceed, or onError when anything fails.
 */
package com.hzy.lib7z;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class Z7Extractor {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;

    public static int extractFile(String filePath, String outPath, IExtractCallback callback) {
        callback.onStart();
        try (SevenZFile archive = SevenZFile.builder().setFile(filePath).get()) {
            int count = 0;
            for (SevenZArchiveEntry ignored : archive.getEntries()) {
                count++;
            }
            callback.onGetFileNum(count);
            File root = new File(outPath).getCanonicalFile();
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                File target = new File(root, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(root.toPath())) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = archive.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                callback.onProgress(entry.getName(), entry.getSize());
            }
        } catch (IOException e) {
            callback.onError(RESULT_ERROR, e.toString());
            return RESULT_ERROR;
        }
        callback.onSucceed();
        return RESULT_OK;
    }
}
