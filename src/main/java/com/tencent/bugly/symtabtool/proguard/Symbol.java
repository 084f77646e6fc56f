package com.tencent.bugly.symtabtool.proguard;

/**
 * One symbol record: start and end address, name, and for DWARF records the source file and
 * lines. Its text line is the one LineRecord.format writes, and parse reads it back.
 */
public final class Symbol {

    private long address = 0;
    private long end = 0;
    private String name = null;
    String sourceFile = null;
    long lineStart = 0;
    long lineEnd = 0;

    public final long getAddress() {
        return address;
    }

    public final void setAddress(long address) {
        this.address = address;
    }

    public final long getEnd() {
        return end;
    }

    public final void setEnd(long end) {
        this.end = end;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean containsAddress(long a) {
        return (address <= a) && (a < end);
    }

    /**
     * Fills this symbol from "start\tend\tname[\tfile:line or file:first-last]" and returns it, or
     * null for a line of another shape.
     */
    public final Symbol parse(String line) {
        String[] fields = line.split("\t", -1);
        if (fields.length < 3) {
            return null;
        }
        try {
            address = Long.parseUnsignedLong(fields[0], 16);
            end = Long.parseUnsignedLong(fields[1], 16);
            name = fields[2];
            if (fields.length > 3) {
                int pos = fields[3].lastIndexOf(':');
                sourceFile = fields[3].substring(0, pos);
                String[] lines = fields[3].substring(pos + 1).split("-");
                lineStart = Long.parseLong(lines[0]);
                lineEnd = Long.parseLong(lines[lines.length - 1]);
            }
        }
        catch (RuntimeException e) {
            return null;
        }
        return this;
    }

    @Override
    public final String toString() {
        LineRecord record = new LineRecord();
        record.address = address;
        record.length = end;
        record.symbol = name;
        record.sourceFile = sourceFile;
        record.lineStart = lineStart;
        record.lineEnd = lineEnd;
        return record.format(false);
    }
}
