/*
 * Reads a properties file from a path and turns any read failure into a logged error and an empty
 * result instead of an exception.
 */
package com.cysatro.plugins.userattributes.helper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads properties files
 */
public class PropertyLoader {

    private static final Log log = LogFactory.getLog(PropertyLoader.class.getName());

    /**
     * @return the file's properties, or none when it can't be read
     */
    public static Properties loadProperties(String path) {
        Properties props = new Properties();
        // A missing file throws FileNotFoundException, an IOException, so it also ends in empty
        // Properties; keys loaded before a mid-file failure stay.
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            log.error("Unable to load properties from " + path, e);
        }
        return props;
    }
}
