/*
 * Turns the DWARF sections described by a DwarfInfo into a SymbolTableBuilder in two passes. The
 * first pass walks the units from DebugInfoParser, decoding them with AbbrevTable and taking names
 * from StringTable. A compile unit supplies its low pc as base and the rows of its line program,
 * merged into one address-sorted map. Each subprogram with a name and a non-empty address span
 * becomes a function. The second pass cuts each function into consecutive pieces at the row
 * addresses inside it, tagging a piece that starts at a row with that row's file and lines and
 * leaving gaps untagged, then merges the table.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;

import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Builds symbols from DWARF: the functions of every unit in .debug_info with their address
 * ranges, split by the rows of the unit's line program into records with file and line.
 */
public final class DwarfParser {

    /**
     * Tag, attribute and form codes as numbered by the DWARF standard.
     */
    private static final long TAG_COMPILE_UNIT = 0x11;
    private static final long TAG_SUBPROGRAM = 0x2e;
    private static final long AT_NAME = 0x03;
    private static final long AT_STMT_LIST = 0x10;
    private static final long AT_LOW_PC = 0x11;
    private static final long AT_HIGH_PC = 0x12;
    private static final long AT_ABSTRACT_ORIGIN = 0x31;
    private static final long AT_SPECIFICATION = 0x47;
    private static final long AT_RANGES = 0x55;
    private static final long AT_LINKAGE_NAME = 0x6e;
    private static final long AT_MIPS_LINKAGE_NAME = 0x2007;
    private static final long FORM_ADDR = 0x01;
    private static final long FORM_STRP = 0x0e;

    /**
     * A unit that fails to parse ends the reading; what was read before it is kept.
     */
    public static SymbolTableBuilder parse(DwarfInfo dwarf) {
        String path = dwarf.getFilePath();
        AbbrevTable abbrevTable = new AbbrevTable(path, dwarf.getAbbrevOffset(), dwarf.getAbbrevSize());
        StringTable strings = new StringTable(path, dwarf.getStrOffset(), dwarf.getStrSize());
        DebugInfoParser infoParser = new DebugInfoParser(path, dwarf.getInfoOffset(), dwarf.getInfoSize());
        Vector<Symbol> functions = new Vector<Symbol>();
        // line rows by address; the first row at an address wins
        TreeMap<Long, LineProgramParser.Symbol> rows = new TreeMap<Long, LineProgramParser.Symbol>();

        // Each call yields one unit's entries and null once none is left. readName resolves
        // references with unit.get, so the map keys must match reference attribute values.
        for (LinkedHashMap<Long, DebugInfoParser.DebugEntry> unit = infoParser.parseDebugInfo(abbrevTable); null != unit;
                unit = infoParser.parseDebugInfo(abbrevTable)) {
            // Read after parseDebugInfo, so it gives the address size of the unit just parsed. It
            // picks 4- or 8-byte words for range lists and the line program.
            boolean is32Bit = (32 == infoParser.getAddressBits());
            // base resets for each unit and is set only when the compile-unit entry comes first in
            // the map's insertion order; otherwise range lists of earlier subprograms use 0.
            long base = 0;
            for (DebugInfoParser.DebugEntry entry : unit.values()) {
                if (TAG_COMPILE_UNIT == entry.getTag()) {
                    base = value(entry, AT_LOW_PC);
                    if (null != entry.getAttribute(AT_STMT_LIST)) {
                        // The statement-list value is a unit-relative offset parsed from hex text
                        // and added to the section base.
                        long offset = dwarf.getLineOffset() + value(entry, AT_STMT_LIST);
                        for (LineProgramParser.Symbol row : readLines(path, offset, is32Bit)) {
                            rows.putIfAbsent(row.startAddress, row);
                        }
                    }
                } else if (TAG_SUBPROGRAM == entry.getTag()) {
                    String name = readName(unit, entry, strings);
                    if (null != entry.getAttribute(AT_LOW_PC)) {
                        long low = value(entry, AT_LOW_PC);
                        long high = value(entry, AT_HIGH_PC);
                        // When high pc is not an address it is a length: low 0x1000 with high 0x40
                        // gives the end 0x1040.
                        addFunction(functions, name, low, (FORM_ADDR == entry.getForm(AT_HIGH_PC)) ? high : low + high);
                    } else if (null != entry.getAttribute(AT_RANGES)) {
                        // A subprogram with neither low pc nor ranges, such as a pure declaration,
                        // adds no function.
                        readRanges(dwarf, value(entry, AT_RANGES), base, is32Bit, functions, name);
                    }
                }
            }
        }
        infoParser.close();

        SymbolTableBuilder table = new SymbolTableBuilder();
        for (Symbol function : functions) {
            long start = function.getAddress();
            // subMap is half-open, so it takes rows from the function start up to but not
            // including its end.
            for (LineProgramParser.Symbol row : rows.subMap(function.getAddress(), function.getEnd()).values()) {
                // a row lasts up to the next row, within the function
                Long next = rows.higherKey(row.startAddress);
                long end = (null == next) ? function.getEnd() : Math.min(next, function.getEnd());
                // Example: function 0x100–0x140 with rows at 0x110 and 0x120 and the next row at
                // 0x200. This gives 0x100–0x110 untagged, 0x110–0x120 with row one, and
                // 0x120–0x140 with row two, where min clips 0x200 to 0x140.
                addSymbol(table, function.getName(), start, row.startAddress, null);
                addSymbol(table, function.getName(), row.startAddress, end, row);
                start = end;
            }
            // Covers the tail after the last row, or the whole function when no row lies inside
            // it. In the example above start already equals the end, so nothing is added.
            addSymbol(table, function.getName(), start, function.getEnd(), null);
        }
        table.merge();
        return table;
    }

    private static long value(DebugInfoParser.DebugEntry entry, long attribute) {
        String value = entry.getAttribute(attribute);
        // Values are held as hex text. parseUnsignedLong accepts ones with the top bit set, so
        // "ffffffffffffffff" reads as -1. A missing attribute reads as 0.
        return (null == value) ? 0 : Long.parseUnsignedLong(value, 16);
    }

    /**
     * The name, else the linkage name, of the entry or of the declaration or origin it refers to.
     */
    private static String readName(LinkedHashMap<Long, DebugInfoParser.DebugEntry> unit, DebugInfoParser.DebugEntry entry,
            StringTable strings) {
        // At most 8 hops along specification or abstract-origin links, so a cycle of references
        // cannot loop forever.
        for (int depth = 0; (null != entry) && (depth < 8); depth++) {
            for (long attribute : new long[] { AT_NAME, AT_LINKAGE_NAME, AT_MIPS_LINKAGE_NAME }) {
                String name = entry.getAttribute(attribute);
                if (null != name) {
                    // With the string-pointer form the stored value is an offset into the string
                    // section; other forms carry the text itself.
                    return (FORM_STRP == entry.getForm(attribute)) ? strings.readString(value(entry, attribute)) : name;
                }
            }
            long ref = (null != entry.getAttribute(AT_SPECIFICATION)) ? value(entry, AT_SPECIFICATION)
                    : value(entry, AT_ABSTRACT_ORIGIN);
            // A zero reference, or one not found in this unit's map, ends the search with null.
            entry = (0 == ref) ? null : unit.get(ref);
        }
        return null;
    }

    private static void addFunction(Vector<Symbol> functions, String name, long low, long high) {
        // A function with no name, or with low >= high, is dropped, so a missing high pc read as 0
        // adds nothing.
        if ((null != name) && (low < high)) {
            Symbol function = new Symbol();
            function.setName(name);
            function.setAddress(low);
            function.setEnd(high);
            functions.add(function);
        }
    }

    private static void addSymbol(SymbolTableBuilder table, String name, long start, long end, LineProgramParser.Symbol row) {
        // Empty pieces are skipped, which is what lets the slicing loop in parse emit zero-length
        // calls freely.
        if (start < end) {
            Symbol symbol = new Symbol();
            symbol.setName(name);
            symbol.setAddress(start);
            symbol.setEnd(end);
            if (null != row) {
                symbol.sourceFile = row.sourceFile;
                symbol.lineStart = row.lineStart;
                symbol.lineEnd = row.lineEnd;
            }
            table.add(symbol);
        }
    }

    /**
     * Address pairs in .debug_ranges up to (0, 0); a begin of all ones sets a new base.
     */
    private static void readRanges(DwarfInfo dwarf, long offset, long base, boolean is32Bit, Vector<Symbol> functions,
            String name) {
        // Without a ranges section no function is added for this entry.
        if (0 == dwarf.getRangesSize()) {
            return;
        }
        BinaryFileReader reader = null;
        try {
            reader = new BinaryFileReader(dwarf.getFilePath());
            reader.seek(dwarf.getRangesOffset() + offset);
            // The base-selection marker is all ones at the unit's address size: 0xFFFFFFFF for
            // 32-bit, -1 for 64-bit.
            long allOnes = is32Bit ? 0xFFFFFFFFL : -1L;
            while (true) {
                long begin = is32Bit ? reader.readU32() : reader.readU64();
                long end = is32Bit ? reader.readU32() : reader.readU64();
                if ((0 == begin) && (0 == end)) {
                    break;
                } else if (allOnes == begin) {
                    // Example: the pair (all ones, 0x4000) followed by (0x10, 0x20) yields the
                    // function span 0x4010–0x4020.
                    base = end;
                } else {
                    // Offsets are relative to the current base, which starts as the compile unit's
                    // low pc.
                    addFunction(functions, name, base + begin, base + end);
                }
            }
        }
        catch (Exception e) {
            // A read error ends this list; spans added before it stay in functions.
            Logger.logError(e);
        }
        finally {
            if (null != reader) {
                reader.close();
            }
        }
    }

    /**
     * Runs the line program at offset with the parser for its DWARF version (2, 3 or 4).
     */
    private static Vector<LineProgramParser.Symbol> readLines(String path, long offset, boolean is32Bit) {
        long version = 0;
        BinaryFileReader reader = null;
        try {
            reader = new BinaryFileReader(path);
            reader.seek(offset);
            // A 32-bit length of all ones marks the 64-bit DWARF format, where an 8-byte length
            // comes before the version.
            if (0xFFFFFFFFL == reader.readU32()) {
                reader.readU64();
            }
            version = reader.readU16();
        }
        catch (Exception e) {
            // On failure version stays 0, which matches no parser below, so this unit contributes
            // no rows.
            Logger.logError(e);
        }
        finally {
            if (null != reader) {
                reader.close();
            }
        }
        LineProgramParser program = (2 == version) ? new DwarfLineInfoParser()
                : (3 == version) ? new DwarfLineParserV3() : (4 == version) ? new DwarfLineParserV4() : null;
        if (null == program) {
            Logger.warn("DWARF line table version %d is not supported", version);
            return new Vector<LineProgramParser.Symbol>();
        }
        // The unit's address size is handed over before parse runs, and the rows are read back
        // from the program's symbols afterwards.
        program.is32Bit = is32Bit;
        program.parse(path, offset);
        return program.symbols;
    }
}
