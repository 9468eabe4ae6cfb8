/*
 * Unpacks the server's answer in two steps: it extracts a zip archive into a folder, and it reads
 * one serialized object back from a file. Both methods log a failure and return normally, so the
 * caller is left with a partly extracted folder or a null object, never an exception.
 */
package com.cysatro.plugins.userattributes.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the files of the server's answer
 */
public class Utils {

    private static final Log log = LogFactory.getLog(Utils.class.getName());

    /**
     * Extracts every file of a zip into a folder
     */
    public static void UncompressFiles(String folder, File zipFile) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                File file = new File(folder, entry.getName());
                // Parent folders are made first, so a file in a nested path can be written even
                // when no directory entry for it came earlier.
                file.getParentFile().mkdirs();
                if (!entry.isDirectory()) {
                    // Files.copy stops at the end of the current entry, because ZipInputStream
                    // reports end of stream there; REPLACE_EXISTING overwrites files left from an
                    // earlier extraction.
                    Files.copy(zis, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // A failure stops the loop, and the entries already written stay in the folder.
            log.error("Unable to extract " + zipFile, e);
        }
    }

    /**
     * Reads the object serialized in a file
     * 
     * @return the object, or null on failure
     */
    public static Object readData(String path) {
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.error("Unable to read " + path, e);
            return null;
        }
    }
}
