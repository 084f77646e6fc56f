package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;

import java.util.HashMap;
import java.util.Vector;

/**
 * The abbreviation sets of .debug_abbrev, keyed by their offset in the section. Each set maps an
 * abbreviation code to its tag, children flag and attribute specs in file order.
 */
public final class AbbrevTable {

    private HashMap<Long, HashMap<Long, AbbrevEntry>> abbrevSets = new HashMap<Long, HashMap<Long, AbbrevEntry>>();

    public static final class AttributeSpec {
        private long attribute = 0;
        private long form = 0;

        public final long getAttribute() {
            return attribute;
        }

        public final long getForm() {
            return form;
        }
    }

    public static final class AbbrevEntry {
        private long tag = 0;
        private long childrenFlag = 0;
        private Vector<AttributeSpec> attributeSpecs = new Vector<AttributeSpec>();

        public final long getTag() {
            return tag;
        }

        public final long getChildrenFlag() {
            return childrenFlag;
        }

        public final Vector<AttributeSpec> getAttributeSpecs() {
            return attributeSpecs;
        }
    }

    /**
     * Reads every set of the section; on a read error the sets read so far are kept.
     */
    public AbbrevTable(String path, long offset, long size) {
        BinaryFileReader reader = null;
        try {
            reader = new BinaryFileReader(path);
            reader.seek(offset);
            while (reader.getPosition() - offset < size) {
                HashMap<Long, AbbrevEntry> entries = new HashMap<Long, AbbrevEntry>();
                abbrevSets.put(reader.getPosition() - offset, entries);
                // a set ends with code 0, an entry's specs with the pair (0, 0)
                for (long code = DwarfUtils.readUleb128(reader); 0 != code; code = DwarfUtils.readUleb128(reader)) {
                    AbbrevEntry entry = new AbbrevEntry();
                    entry.tag = DwarfUtils.readUleb128(reader);
                    entry.childrenFlag = reader.readU8();
                    while (true) {
                        AttributeSpec spec = new AttributeSpec();
                        spec.attribute = DwarfUtils.readUleb128(reader);
                        spec.form = DwarfUtils.readUleb128(reader);
                        if ((0 == spec.attribute) && (0 == spec.form)) {
                            break;
                        }
                        entry.attributeSpecs.add(spec);
                    }
                    entries.put(code, entry);
                }
            }
        }
        catch (Exception e) {
            Logger.logError(e);
        }
        finally {
            if (null != reader) {
                reader.close();
            }
        }
    }

    /**
     * An unknown offset gives an empty set.
     */
    public final HashMap<Long, AbbrevEntry> getAbbrevEntries(long abbrevOffset) {
        HashMap<Long, AbbrevEntry> entries = abbrevSets.get(abbrevOffset);
        return (null == entries) ? new HashMap<Long, AbbrevEntry>() : entries;
    }
}
