/*
 * Loads a settings file into a map through FileHelper's UTF-8 reader and hands that map out by
 * getEntries. parse returns null when the file cannot be opened or a line cannot be read, and
 * closes the reader it opened in both the success and the read-error case.
 */
package com.tencent.bugly.symtabtool.common.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings file of "key=value" lines. Keys are trimmed and lower-cased, values trimmed; blank
 * lines, lines starting with '#' and lines without '=' are skipped.
 */
public final class ConfigReader {

    private Map<String, String> entries = new HashMap<String, String>();

    public final Map<String, String> getEntries() {
        // The live map is returned, so changes by a caller are seen by every other holder of this
        // reader.
        return entries;
    }

    public static ConfigReader parse(String path) {
        BufferedReader reader = FileHelper.openFileReader(new File(path));
        if (null == reader) {
            return null;
        }
        ConfigReader config = new ConfigReader();
        try {
            for (String line = reader.readLine(); null != line; line = reader.readLine()) {
                int pos = line.indexOf('=');
                // The trim lets an indented '#' still mark a comment.
                if (line.trim().startsWith("#") || pos < 0) {
                    continue;
                }
                // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c". A key
                // repeated on a later line overwrites the earlier value.
                config.entries.put(line.substring(0, pos).trim().toLowerCase(), line.substring(pos + 1).trim());
            }
        }
        catch (IOException e) {
            // A read error drops the entries gathered so far rather than returning a partial map.
            config = null;
        }
        FileHelper.closeFile(reader);
        return config;
    }
}
