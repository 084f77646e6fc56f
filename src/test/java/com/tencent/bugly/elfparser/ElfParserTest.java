/*
 * Tests ELF parsing against prebuilt shared libraries on the test classpath: Main's printed
 * summary, ElfParser's header, function and line tables, and the older DebugLineInfo parser. Text
 * output is checked by capturing stdout with printed, and files are reached through path. The
 * DWARF 64 builds are compared row by row with the DWARF 32 build, and a DWARF 5 line table must
 * make both parsers report failure.
 */
package com.tencent.bugly.elfparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.elfparser.section.debugline.DebugLineInfo;
import com.tencent.bugly.elfparser.section.debugline.DebugLineInfoEntry;
import com.tencent.bugly.elfparser.section.debugline.ElfDebugLineInfoEntry;
import com.tencent.bugly.elfparser.section.symtab.ElfSymtabEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.stream.Collectors;

import org.junit.Test;

public class ElfParserTest {

    /**
     * Resolves a resource under /elf/ to a file path through its URI, so escaped characters are
     * decoded; a missing resource makes getResource return null and the call throw.
     */
    private static String path(String name) throws Exception {
        return new File(ElfParserTest.class.getResource("/elf/" + name).toURI()).getPath();
    }

    /**
     * Swaps System.out for an autoflushing buffer while r runs and restores it in finally, so a
     * failing assertion inside r still leaves stdout as it was; the text uses the default charset.
     */
    private static String printed(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    public void mainAndParserReadHeaderSectionsSymbolsAndLines() throws Exception {
        String so4 = path("libdw4.so");
        String text = printed(() -> Main.main(new String[] { so4 }));
        // Main prints in Chinese: the line-number debug section is 230 bytes and holds 2 line-info
        // blocks.
        assertTrue(text, text.contains("行号调试节区的大小为：230字节"));
        assertTrue(text, text.contains("行号调试节区一共有：2个行号信息块"));

        ElfParser parser = new ElfParser();
        assertTrue(parser.parseFile(path("libdw3.so")));
        assertTrue(parser.is32 && parser.isLittleEndian);
        assertEquals("DYN", parser.elfHeader.fileTypeString);
        // nm: square 1030, sum_squares 1045, the two pc thunks, add 10a3, twice 10ba.
        StringBuilder functions = new StringBuilder();
        for (ElfSymtabEntry f : parser.functionTable) {
            functions.append(f.symbolName).append(' ').append(Integer.toHexString(f.startAddress)).append(' ');
        }
        assertEquals("square 1030 sum_squares 1045 __x86.get_pc_thunk.ax 109b __x86.get_pc_thunk.bx 109f add 10a3 "
                + "twice 10ba ", functions.toString());
        // 20 rows less the two end_sequence rows; each start is the DWARF address + 1.
        assertEquals(18, parser.lineInfoTable.size());
        assertEquals(0x1031, parser.lineInfoTable.get(0).startAddress);
        assertEquals("./a.c", parser.lineInfoTable.get(0).pathName);
        String dump = printed(parser::printHeader);
        assertTrue(dump, dump.contains("Section header number: 21"));
        assertTrue(dump, dump.contains("[16] .debug_line"));
        // Symbol rows print the size in decimal: sum_squares runs from 0x1045 to the next function
        // at 0x109b, 0x56 = 86 bytes.
        assertTrue(dump, dump.contains("00001045    86 FUNC    GLOBAL        7 sum_squares"));
    }

    @Test
    public void dwarf64LineTablesGiveTheRowsOfDwarf32() throws Exception {
        ElfParser dwarf32 = new ElfParser();
        assertTrue(dwarf32.parseFile(path("libdw2.so")));
        // The DWARF 32 rows, joined into one string, are the reference that the 64-bit builds must
        // match exactly.
        String rows = dwarf32.lineInfoTable.stream().map(ElfDebugLineInfoEntry.ElfLineInfoEntry::getString)
                .collect(Collectors.joining());
        // gcc -gdwarf64: an all-ones length, then 8-byte unit and header lengths; addresses stay 4 bytes.
        // An empty unit comes first, so a wrong skip past it loses the units after it.
        for (String so : new String[] { "libdw2-64.so", "libdw3-64.so", "libdw4-64.so" }) {
            ElfParser parser = new ElfParser();
            assertTrue(so, parser.parseFile(path(so)));
            assertEquals(so, 3, parser.debugLineInfo.debugLineInfoEntryNumber);
            assertEquals(so, rows, parser.lineInfoTable.stream().map(ElfDebugLineInfoEntry.ElfLineInfoEntry::getString)
                    .collect(Collectors.joining()));
            DebugLineInfo older = new DebugLineInfo();
            // DebugLineInfo needs the section header table that ElfParser read, so the older
            // parser runs only after parseFile succeeded.
            assertTrue(so, older.parseFile(parser.sectionHeadertable, path(so)));
            assertEquals(so, 3, older.debugLineInfoEntryNumber);
            assertEquals(so, rows, older.lineInfoTable.stream().map(DebugLineInfoEntry.LineInfoEntry::getString)
                    .collect(Collectors.joining()));
        }
    }

    @Test
    public void lineTableOfAnotherVersionFailsTheParse() throws Exception {
        // DWARF 5, gcc 12's default.
        ElfParser parser = new ElfParser();
        assertFalse(parser.parseFile(path("libdw5.so")));
        assertFalse(new DebugLineInfo().parseFile(parser.sectionHeadertable, path("libdw5.so")));
    }
}
