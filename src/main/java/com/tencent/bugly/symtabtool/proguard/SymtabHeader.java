/*
 * Collects header lines as key/value pairs and renders them in insertion order, one "key:" plus
 * tab plus value line each. If any entry has a null key, toString returns null instead of a
 * partial header.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.Vector;

public final class SymtabHeader {

    private Vector<HeaderEntry> entries = new Vector<HeaderEntry>();

    public final void addEntry(String key, String value) {
        HeaderEntry entry = new HeaderEntry(key, value);

        entries.add(entry);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        for (HeaderEntry e : entries) {
            // A tab separates key and value: ("Arch", "arm64") becomes "Arch:", a tab, "arm64" and
            // a newline.
            String item = e.format("\t");

            if (null == item) {
                return null;
            }

            builder.append(item);
            builder.append("\n");
        }

        return builder.toString();
    }

    static final class HeaderEntry {

        private String key = null;
        private String value = null;

        public HeaderEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * A null key fails the entry; a null value leaves just "key:" with no separator.
         */
        public final String format(String separator) {
            StringBuilder builder = new StringBuilder();

            if (null == key) {
                return null;
            }

            builder.append(key+":");

            if (null != value) {
                builder.append(separator);
                builder.append(value);
            }

            return builder.toString();
        }
    }
}
