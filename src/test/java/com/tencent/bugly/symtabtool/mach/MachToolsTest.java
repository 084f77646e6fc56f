/*
 * Runs the Mach-O tools against committed binaries under /mach and against byte layouts built in
 * memory, then checks their printed output, zip contents and parsed tables. Main methods are
 * driven through printed, which captures System.out for one call and returns its lines, while path
 * turns classpath resources into file paths. The symtab and line-table cases write hand-built
 * buffers to a TemporaryFolder and point the parsers at them with Section fields set by hand, so
 * every expected number follows from the offsets and sizes written.
 */
package com.tencent.bugly.symtabtool.mach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tencent.bugly.machparser.MachSymtabInfoReader;
import com.tencent.bugly.machparser.MachSymtabParser;
import com.tencent.bugly.machparser.debugline.MachDebugLineInfo;

public class MachToolsTest {

    // llvm-dwarfdump --uuid of the committed inputs.
    private static final String ARMV7_UUID = "4c4c442255553144a19e2e3f34259571";
    private static final String ARM64_UUID = "4c4c448955553144a15a58a5272edabc";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lets a lambda that calls a main declaring checked exceptions be passed to printed, which
     * Runnable could not take.
     */
    interface Job {
        void run() throws Exception;
    }

    private static String path(String name) throws Exception {
        // Going through toURI turns escaped characters in the resource URL back into a usable file
        // path.
        return new File(MachToolsTest.class.getResource("/mach/" + name).toURI()).getPath();
    }

    /** The lines a main prints. */
    private static List<String> printed(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach buf before buf is read.
        System.setOut(new PrintStream(buf, true));
        try {
            job.run();
        } finally {
            // Restoring in finally keeps a throwing main from leaving System.out captured for
            // later tests.
            System.setOut(out);
        }
        // String.split drops trailing empty strings, so the final newline adds no empty last line.
        return Arrays.asList(buf.toString().split("\n"));
    }

    @Test
    public void machParserMainPrintsEachArchWithItsTextVmaddr() throws Exception {
        String fat = path("DemoFat");
        List<String> lines = printed(() -> com.tencent.bugly.machparser.Main.main(new String[] { fat }));
        // Only lines starting with "arm" are compared, so other output of the main does not
        // matter; 4096 is 0x1000 and 4294967296 is 0x100000000, printed in decimal.
        assertEquals(List.of("armv7:  4096", "arm64:  4294967296"),
                lines.stream().filter(l -> l.startsWith("arm")).toList());
    }

    @Test
    public void uuidMainsPrintTheUuidsOfTheirArgument() throws Exception {
        String fat = path("DemoFat");
        assertEquals(List.of("UUID: " + ARMV7_UUID + " (armv7)", "UUID: " + ARM64_UUID + " (arm64)",
                "armv7 : " + ARMV7_UUID, "arm64 : " + ARM64_UUID), printed(() -> AnalysisIosUUID.main(new String[] { fat })));
        // The older reader takes 32-bit slices only.
        assertEquals(List.of(ARMV7_UUID), printed(() -> AnalysisIosUUID2.main(new String[] { fat })));
    }

    @Test
    public void symbolZipKeepsOneRecordPerAddressWhenTwoUnitsShareIt() throws Exception {
        // fold/Fold: twice_a (a.c) and twice_b (b.c) folded to one address, each unit with its rows.
        File zip = new File(tmp.getRoot(), "fold.zip");
        // process(false) must report success before the zip is opened; the zip's first entry holds
        // the tab-separated symbol text.
        assertTrue(new MachSymbolCreator(path("fold/Fold"), zip.getPath()).process(false));
        try (ZipFile z = new ZipFile(zip)) {
            String text = new String(z.getInputStream(z.entries().nextElement()).readAllBytes(), "UTF-8");
            // Only the _twice_b lines are compared, and they must be exactly these three ranges,
            // each ending where the next starts (4005, 4009), each with an a.c line, so no start
            // address repeats among them.
            assertEquals(List.of("4001\t4005\t_twice_b\ta.c:4", "4005\t4009\t_twice_b\ta.c:5",
                    "4009\t4011\t_twice_b\ta.c:5"),
                    Arrays.stream(text.split("\n")).filter(l -> l.contains("_twice_b")).toList());
        }
    }

    @Test
    public void symtabParserReads32BitAddressesUnsignedAndEndsEachSymbolInItsSection() throws Exception {
        // Three 32-bit nlist entries (_z in section 2, _x and _y in section 1), then the strings.
        ByteBuffer b = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
        // Each nlist entry is 12 bytes (string index, type, section number, description, 32-bit
        // value), so three entries fill bytes 0 to 35, the strings start at 36, and the names sit
        // at string offsets 1, 4 and 7; 0x90000000 is above 2^31 and would be negative if read as
        // a signed int.
        b.putInt(1).put((byte) 0x0F).put((byte) 2).putShort((short) 0).putInt(0x90000000);
        b.putInt(4).put((byte) 0x0F).put((byte) 1).putShort((short) 0).putInt(0x1000);
        b.putInt(7).put((byte) 0x0F).put((byte) 1).putShort((short) 0).putInt(0x1800);
        b.put("\0_z\0_x\0_y\0".getBytes("US-ASCII"));
        File file = tmp.newFile("symtab");
        Files.write(file.toPath(), b.array());

        MachSymtabInfoReader reader = new MachSymtabInfoReader();
        // Section is an inner class, so it is created through a reader instance; the entries'
        // section numbers count from 1 in vector order, making 1 text and 2 high.
        MachSymtabInfoReader.Section text = reader.new Section();
        text.addr = 0x1000;
        text.size = 0x1000;
        MachSymtabInfoReader.Section high = reader.new Section();
        high.addr = 0x90000000L;
        high.size = 0x100;
        MachSymtabInfoReader.SymtabCommand command = reader.new SymtabCommand();
        command.strOff = 36;
        command.strSize = 10;
        // With symNum 3 all entries are read; with 1 only the first, _z, is, so the count limits
        // what is read.
        for (long symNum : new long[] { 3, 1 }) {
            command.symNum = symNum;
            MachSymtabParser parser = new MachSymtabParser();
            assertTrue(parser.parseFile(command, new Vector<>(List.of(text, high)), file.getPath()));
            List<String> symbols = parser.symbolTable.stream().map(e -> e.symbolName + " "
                    + Long.toHexString(e.startAddress) + "-" + Long.toHexString(e.endAddress)).toList();
            // _x ends where _y starts, while _y and _z end at their section's end, 0x1000 + 0x1000
            // = 0x2000 and 0x90000000 + 0x100; the output is in address order although _z is
            // written first.
            assertEquals(symNum == 3 ? List.of("_x 1000-1800", "_y 1800-2000", "_z 90000000-90000100")
                    : List.of("_z 90000000-90000100"), symbols);
        }
    }

    /** A 64-bit DWARF line-table unit: file a.c, rows at address (line 1) and address + 0x10 (line 5). */
    private static byte[] dwarf64LineUnit(int version, long address) {
        // The largest header, for version 4, is 1 + 1 + 25 = 27 bytes, so 32 is enough.
        ByteBuffer header = ByteBuffer.allocate(32);
        header.put((byte) 1); // minimum_instruction_length
        if (version >= 4) {
            header.put((byte) 1); // maximum_operations_per_instruction
        }
        // default_is_stmt, line_base, line_range, opcode_base, standard_opcode_lengths, no
        // directories, a.c, end of files.
        header.put(new byte[] { 1, -5, 14, 13, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1, 0, 'a', '.', 'c', 0, 0, 0, 0, 0 });
        // set_address, copy, fixed_advance_pc 0x10, advance_line 4, copy, end_sequence.
        ByteBuffer program = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        // The program is 3 + 8 + 1 + 1 + 2 + 6 = 21 bytes, matching the allocation and the 21 used
        // in the unit length.
        program.put(new byte[] { 0, 9, 2 }).putLong(address).put((byte) 1).put((byte) 9).putShort((short) 0x10)
                .put(new byte[] { 3, 4, 1, 0, 1, 1 });
        // The header is 26 bytes for versions 2 and 3 and 27 for version 4; it is taken from the
        // position because the buffer is larger.
        int headerLength = header.position();
        ByteBuffer unit = ByteBuffer.allocate(12 + 2 + 8 + headerLength + 21).order(ByteOrder.LITTLE_ENDIAN);
        // The 0xFFFFFFFF escape (-1) selects 64-bit DWARF and is followed by an 8-byte unit length
        // covering version, header length, header and program: 2 + 8 + 26 + 21 = 57 for version 2,
        // a 12 + 57 = 69-byte unit.
        unit.putInt(-1).putLong(2 + 8 + headerLength + 21).putShort((short) version).putLong(headerLength);
        unit.put(header.array(), 0, headerLength).put(program.array());
        return unit.array();
    }

    @Test
    public void lineTablesOf64BitDwarfUnitsAreRead() throws Exception {
        for (int version = 2; version <= 4; version++) {
            File file = tmp.newFile("debug_line" + version);
            byte[] unit = dwarf64LineUnit(version, 0x1000);
            // All three units have the same length, so the buffer is filled exactly and its
            // capacity is the section size.
            ByteBuffer section = ByteBuffer.allocate(3 * unit.length).put(unit);
            section.put(dwarf64LineUnit(version, 0x2000)).put(dwarf64LineUnit(version, 0x3000));
            Files.write(file.toPath(), section.array());

            MachSymtabInfoReader.Section debugLine = new MachSymtabInfoReader().new Section();
            debugLine.is32 = false;
            debugLine.size = section.capacity();
            MachDebugLineInfo info = new MachDebugLineInfo();
            // parseFile must go on past the first unit's end to reach the units at 0x2000 and
            // 0x3000, as the six expected rows show.
            assertTrue(info.parseFile(debugLine, file.getPath()));
            // Rows are kept at address + 1.
            assertEquals("version " + version, List.of("1001\ta.c:1\n", "1011\ta.c:5\n",
                    "2001\ta.c:1\n", "2011\ta.c:5\n", "3001\ta.c:1\n", "3011\ta.c:5\n"),
                    info.lineInfoTable.stream().map(e -> e.getString()).toList());
        }
    }
}
