/*
 * Exercises SymbolTableBuilder and the ELF, DWARF and Mach-O readers that feed it, each against
 * hand-written symbol lines or byte layouts written to temp files. Symbols are parsed from
 * tab-separated lines (start, end, name, optional source) and compared through toString, which
 * ends each line with a newline. Tables are merged before drain pulls them with next until null
 * and closes them.
 */
package com.tencent.bugly.symtabtool.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolTableBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Symbol symbol(String line) {
        return new Symbol().parse(line);
    }

    private static List<String> drain(SymbolTableBuilder table) {
        List<String> lines = new ArrayList<>();
        for (Symbol s = table.next(); s != null; s = table.next()) {
            lines.add(s.toString());
        }
        table.close();
        return lines;
    }

    @Test
    public void tempFileRunsMergeInAddressOrderDroppingLowAndCoveredSymbols() {
        SymbolTableBuilder table = new SymbolTableBuilder();
        // 100000 symbols fill the first run, written to a temp file when the next one comes.
        for (int i = 99999; i >= 0; i--) {
            table.add(symbol(Long.toHexString(0x1000 + 16 * i) + "\t" + Long.toHexString(0x1010 + 16 * i) + "\tf" + i));
        }
        // low, same-start (same start as f0) and inside (within f0's 0x1000-0x1010) are expected
        // to be dropped, leaving 100000 + 2 = 100002.
        table.add(symbol("ff\t100\tlow"));
        table.add(symbol("1000\t1004\tsame-start"));
        table.add(symbol("1008\t100c\tinside"));
        table.add(symbol("187a00\t187a10\tlast\tsrc/a.c:3-5"));
        // more than 2^32 above the others, as in a 64-bit library
        table.add(symbol("100001000\t100001010\tfar"));
        table.merge();

        List<String> lines = drain(table);
        assertEquals(100002, table.getSymbolCount());
        assertEquals(100002, lines.size());
        assertEquals("1000\t1010\tf0\n", lines.get(0));
        assertEquals("1010\t1020\tf1\n", lines.get(1));
        assertEquals("1879f0\t187a00\tf99999\n", lines.get(99999));
        assertEquals("187a00\t187a10\tlast\tsrc/a.c:3-5\n", lines.get(100000));
        // far sorts last, so addresses are compared as full 64-bit values; cut to 32 bits it would
        // equal f0's 0x1000.
        assertEquals("100001000\t100001010\tfar\n", lines.get(100001));
    }

    private File write(ByteBuffer bytes) throws Exception {
        File file = tmp.newFile();
        // Only bytes up to the position are written, so the file holds just what was put.
        Files.write(file.toPath(), Arrays.copyOf(bytes.array(), bytes.position()));
        return file;
    }

    @Test
    public void elfFunctionsAreSortedByAddressAndAZeroSizedOneEndsAtTheNext() throws Exception {
        // Elf32_Sym entries (name, value, size, info 0x12: global function) after the null one,
        // then their string table.
        ByteBuffer bytes = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        // Each Elf32_Sym is 16 bytes; the null entry and three more fill 64 bytes, so the 7-byte
        // string table starts at 64 with names at offsets 1, 3 and 5.
        bytes.putInt(0).putInt(0).putInt(0).putInt(0);
        bytes.putInt(1).putInt(0x1000).putInt(0x10).putInt(0x12);
        bytes.putInt(3).putInt(0x1010).putInt(0).putInt(0x12);
        bytes.putInt(5).putInt(0x80002000).putInt(0x10).putInt(0x12);
        bytes.put("\0f\0g\0h\0".getBytes(StandardCharsets.US_ASCII));
        String path = write(bytes).getPath();

        Vector<Symbol> symbols = new SymbolReader(path, 32, BinaryFileReader.LITTLE_ENDIAN)
                .readSymbols(0, 4, new StringTable(path, 64, 7));
        List<String> lines = new ArrayList<>();
        for (Symbol s : symbols) {
            lines.add(s.toString());
        }
        // Three symbols come from four entries, so the null one adds none; zero-sized g ends at
        // the next start, 0x80002000, and h sorts after it though above 2^31.
        assertEquals(Arrays.asList("1000\t1010\tf\n", "1010\t80002000\tg\n", "80002000\t80002010\th\n"), lines);
    }

    private static String name(LinkedHashMap<Long, DebugInfoParser.DebugEntry> unit) {
        return unit.values().iterator().next().getAttribute(0x03);
    }

    @Test
    public void debugInfoUnitsOfVersion4And5InTurnOrAtTheirPosition() throws Exception {
        // 8 bytes before .debug_info (two units of one DW_TAG_compile_unit with DW_AT_name as
        // DW_FORM_string, DW_AT_low_pc as DW_FORM_addr, DW_AT_high_pc as DW_FORM_data4), then
        // .debug_abbrev.
        ByteBuffer bytes = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        bytes.putLong(0);
        // Length 20 covers version 2, abbrev offset 4, address size 1 and the entry 1 + 4 + 4 + 4,
        // so unit 1 takes 24 bytes and unit 2 starts at 24.
        bytes.putInt(20).putShort((short)4).putInt(0).put((byte)4);
        bytes.put((byte)1).put("a.c\0".getBytes(StandardCharsets.US_ASCII)).putInt(0x1000).putInt(0x10);
        // version 5: unit type DW_UT_compile and address size before the abbreviation offset
        bytes.putInt(21).putShort((short)5).put((byte)1).put((byte)4).putInt(0);
        bytes.put((byte)1).put("b.c\0".getBytes(StandardCharsets.US_ASCII)).putInt(0x2000).putInt(0x20);
        bytes.put(new byte[] { 1, 0x11, 0, 0x03, 0x08, 0x11, 0x01, 0x12, 0x06, 0, 0, 0 });
        String path = write(bytes).getPath();

        AbbrevTable abbrev = new AbbrevTable(path, 57, 12);
        DebugInfoParser info = new DebugInfoParser(path, 8, 49);
        LinkedHashMap<Long, DebugInfoParser.DebugEntry> unit = info.parseDebugInfo(abbrev);
        assertEquals("a.c", name(unit));
        // Entries are keyed by offset from their unit's start: 11 after unit 1's header, 12 for
        // unit 2, whose version 5 header is one byte longer; low_pc comes back as the hex string
        // "1000".
        assertEquals("1000", unit.get(11L).getAttribute(0x11));
        unit = info.parseDebugInfo(abbrev);
        assertEquals("b.c", name(unit));
        assertEquals("2000", unit.get(12L).getAttribute(0x11));
        // After both units the sequential read returns null.
        assertNull(info.parseDebugInfo(abbrev));
        // parseDebugInfoAt reads the unit at a given .debug_info offset in any order, apart from
        // the sequential position.
        assertEquals("b.c", name(info.parseDebugInfoAt(abbrev, 24)));
        assertEquals("a.c", name(info.parseDebugInfoAt(abbrev, 0)));
        info.close();
    }

    @Test
    public void machOSymbolFileIsNamedByModuleArchAndUuid() throws Exception {
        File dir = tmp.newFolder("Demo.app.dSYM");
        SymbolTableBuilder symbols = new SymbolTableBuilder();
        symbols.add(symbol("100004000\t100004010\tmain\tmain.c:3"));
        SymtabInfo info = new SymtabInfo();
        info.setFilePath(new File(dir, "Demo").getPath());
        info.setType("Mach-O");
        info.setBitness(64);
        info.setArch("arm64");
        info.setModule("Demo");
        info.setUuid("0123456789abcdef0123456789abcdef");
        info.setSymtab(symbols);
        // The base address is subtracted from each written address: 0x100004000 - 0x100000000 =
        // 0x4000.
        info.setBaseAddress(0x100000000L);
        info.setToolVersion("2.7.1");

        SymtabFile file = SymtabFile.fromInfo(info);
        File symbol = new File(dir, "buglySymbol&Demo&arm64&0123456789abcdef0123456789abcdef.symbol");
        // The file goes beside the given file path, named from module, arch and UUID joined by &.
        assertEquals(symbol.getPath(), file.getFileName());
        List<String> lines = Files.readAllLines(symbol.toPath());
        assertEquals(Arrays.asList("Format:\tMach-O/64-Bit", "Arch:\tarm64"), lines.subList(1, 3));
        assertEquals("UUID:\t0123456789abcdef0123456789abcdef", lines.get(6));
        assertEquals("4000\t4010\tmain\tmain.c:3", lines.get(9));
    }

    @Test
    public void dwarfRecordsWinOverElfSymbols() {
        SymbolTableBuilder dwarf = new SymbolTableBuilder();
        dwarf.add(symbol("2000\t2008\tf\ta.c:1"));
        dwarf.add(symbol("2008\t2010\tf\ta.c:2"));
        Vector<Symbol> elf = new Vector<>(Arrays.asList(symbol("2000\t2010\tf"), symbol("2010\t2020\tg")));

        // The ELF f covers the same 2000-2010 as the two DWARF rows and is dropped, while g has no
        // DWARF record and stays, leaving 3 symbols.
        SymbolTableBuilder table = Section.mergeSymbolTable(elf, dwarf);

        assertEquals(3, table.getSymbolCount());
        assertEquals(Arrays.asList("2000\t2008\tf\ta.c:1\n", "2008\t2010\tf\ta.c:2\n", "2010\t2020\tg\n"), drain(table));
    }
}
