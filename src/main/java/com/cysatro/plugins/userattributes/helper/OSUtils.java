/*
 * Tells Windows by the os.name property, lower-cased so its case doesn't matter.
 */
package com.cysatro.plugins.userattributes.helper;

/**
 * Facts about the operating system
 */
public class OSUtils {

    /**
     * @return true when running on Windows
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
