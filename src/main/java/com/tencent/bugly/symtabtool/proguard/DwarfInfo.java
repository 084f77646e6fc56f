/*
 * Holds where each DWARF section of one file lies, as a plain mutable bean. A producer fills it
 * through the setters, and DwarfParser.parse reads it back. The parser opens its abbreviation,
 * string and info readers from these offsets and sizes, and adds lineOffset to each unit's
 * statement-list value to reach that unit's line program. It skips every range list when
 * rangesSize is 0.
 */
package com.tencent.bugly.symtabtool.proguard;

/**
 * File offsets and sizes of the DWARF sections of one ELF file. The ranges section is optional
 * and stays 0/0 when absent.
 */
public final class DwarfInfo {

    /**
     * Every reader is opened on this path, and all the offsets below are byte positions within
     * this one file.
     */
    private String filePath = null;
    private long abbrevOffset = 0;
    private long abbrevSize = 0;
    private long infoOffset = 0;
    private long infoSize = 0;
    /**
     * The base of the line section; a unit's line program starts at this plus the unit's
     * statement-list offset.
     */
    private long lineOffset = 0;
    private long lineSize = 0;
    /**
     * When rangesSize is 0, functions described only by range lists are dropped.
     */
    private long rangesOffset = 0;
    private long rangesSize = 0;
    /**
     * Names stored in the string-pointer form are offsets resolved against this section.
     */
    private long strOffset = 0;
    private long strSize = 0;

    public final String getFilePath() {
        return filePath;
    }

    public final long getAbbrevOffset() {
        return abbrevOffset;
    }

    public final long getAbbrevSize() {
        return abbrevSize;
    }

    public final long getInfoOffset() {
        return infoOffset;
    }

    public final long getInfoSize() {
        return infoSize;
    }

    public final long getLineOffset() {
        return lineOffset;
    }

    public final long getRangesOffset() {
        return rangesOffset;
    }

    public final long getRangesSize() {
        return rangesSize;
    }

    public final long getStrOffset() {
        return strOffset;
    }

    public final long getStrSize() {
        return strSize;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final void setAbbrevOffset(long abbrevOffset) {
        this.abbrevOffset = abbrevOffset;
    }

    public final void setAbbrevSize(long abbrevSize) {
        this.abbrevSize = abbrevSize;
    }

    public final void setInfoOffset(long infoOffset) {
        this.infoOffset = infoOffset;
    }

    public final void setInfoSize(long infoSize) {
        this.infoSize = infoSize;
    }

    public final void setLineOffset(long lineOffset) {
        this.lineOffset = lineOffset;
    }

    public final void setLineSize(long lineSize) {
        this.lineSize = lineSize;
    }

    public final void setRangesOffset(long rangesOffset) {
        this.rangesOffset = rangesOffset;
    }

    public final void setRangesSize(long rangesSize) {
        this.rangesSize = rangesSize;
    }

    public final void setStrOffset(long strOffset) {
        this.strOffset = strOffset;
    }

    public final void setStrSize(long strSize) {
        this.strSize = strSize;
    }
}
