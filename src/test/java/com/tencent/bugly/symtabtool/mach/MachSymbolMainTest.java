/*
 * Checks MachSymbolMain and the Mach-O parsers against committed inputs: a fat file with armv7 and
 * arm64 slices, a thin arm64 DWARF file inside a .dSYM bundle, and a hand-built symtab. readZip
 * returns every zip entry's lines in zip order. assertHeader checks the six header lines, deriving
 * the expected symbol count from the lines after them. Symbol rows are written relative to the
 * __TEXT address, the output zip name gets each arch and a short UUID prefix appended, and missing
 * input or a non-.zip output writes nothing. The last cases call MachSymtabParser directly to
 * check symbol end addresses, and call MachFatParser.archName for known and unknown CPU pairs.
 */
package com.tencent.bugly.symtabtool.mach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.symtabtool.proguard.MachCommandParser;
import com.tencent.bugly.symtabtool.proguard.MachFatParser;
import com.tencent.bugly.symtabtool.proguard.MachSymtabParser;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MachSymbolMainTest {

    // UUIDs of the committed inputs (llvm-dwarfdump --uuid).
    private static final String ARMV7_UUID = "4c4c442255553144a19e2e3f34259571";
    private static final String ARM64_UUID = "4c4c448955553144a15a58a5272edabc";
    private static final String THIN_UUID = "4c4c449555553144a106d3dc3f3f3755";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File resource(String name) throws Exception {
        return new File(MachSymbolMainTest.class.getResource("/mach/" + name).toURI());
    }

    /**
     * Maps each entry name to its text split into lines, keeping zip order so entry order can be
     * asserted; split drops the trailing empty string left by the final newline.
     */
    private static Map<String, List<String>> readZip(File zip) throws Exception {
        Map<String, List<String>> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                entries.put(e.getName(), Arrays.asList(text.split("\n")));
            }
        }
        return entries;
    }

    /**
     * The first six lines are the header, and its Symbols count must equal the number of lines
     * after it, lines.size() - 6.
     */
    private static void assertHeader(List<String> lines, String file, String arch) {
        assertEquals(Arrays.asList("File:\t" + file, "Format:\tMach-O/64-Bit", "AppID:\tunknown", "AppVer:\tunknown",
                "Arch:\t" + arch, "Symbols:\t" + (lines.size() - 6)), lines.subList(0, 6));
    }

    @Test
    public void fatDsymGivesOneEntryPerArchWithAddressesRelativeToText() throws Exception {
        File fat = resource("DemoFat");
        File out = new File(tmp.getRoot(), "out.zip");
        MachSymbolMain.main(new String[] { "-i", fat.getPath(), "-o", out.getPath() });

        // The -o name gets each slice's arch and the first five hex digits of its UUID appended,
        // so out.zip becomes out&armv7-4c4c4&arm64-4c4c4.zip.
        Map<String, List<String>> entries = readZip(new File(tmp.getRoot(), "out&armv7-4c4c4&arm64-4c4c4.zip"));
        assertEquals(Arrays.asList("buglySymbol&DemoFat&armv7&" + ARMV7_UUID + ".symbol",
                "buglySymbol&DemoFat&arm64&" + ARM64_UUID + ".symbol"), Arrays.asList(entries.keySet().toArray()));
        // armv7: __TEXT at 0x1000, _compute at 0x2000, DWARF 2 line table.
        List<String> armv7 = entries.get("buglySymbol&DemoFat&armv7&" + ARMV7_UUID + ".symbol");
        assertHeader(armv7, fat.getCanonicalPath(), "armv7");
        // _compute at 0x2000 less __TEXT at 0x1000 gives 0x1000, and its first row starts one past
        // that, at 1001.
        assertEquals("1001\t1011\t_compute\tmain.c:4", armv7.get(6));
        assertTrue(armv7.contains("10ad\t10b9\t_helper_add\tutil.c:2"));
        assertEquals("10f1\t10f8\t_helper_twice\tutil.c:9", armv7.get(armv7.size() - 1));
        // arm64: __TEXT at 0x100000000, _compute at 0x100004000, DWARF 3 line table.
        List<String> arm64 = entries.get("buglySymbol&DemoFat&arm64&" + ARM64_UUID + ".symbol");
        assertHeader(arm64, fat.getCanonicalPath(), "arm64");
        // 0x100004000 less 0x100000000 gives 0x4000, so the arm64 rows start at 4001 and the high
        // part of the address never appears.
        assertEquals("4001\t4011\t_compute\tmain.c:4", arm64.get(6));
        assertTrue(arm64.contains("4055\t4065\t_entry_point\tmain.c:12"));
        assertEquals("4101\t410c\t_helper_twice\tutil.c:9", arm64.get(arm64.size() - 1));
    }

    @Test
    public void dsymFolderIsResolvedToItsDwarfFileInAnyCase() throws Exception {
        // The bundle suffix is upper-case DSYM, so the bundle must be recognised without regard to
        // case.
        File bundle = new File(tmp.getRoot(), "Demo.app.DSYM");
        File dwarf = new File(bundle, "Contents/Resources/DWARF/Demo");
        dwarf.getParentFile().mkdirs();
        Files.copy(resource("Demo.app.dSYM/Contents/Resources/DWARF/Demo").toPath(), dwarf.toPath());
        MachSymbolMain.main(new String[] { "-i", bundle.getPath() });

        // Default output: beside the bundle; DWARF 4 line table.
        Map<String, List<String>> entries = readZip(new File(tmp.getRoot(), "buglySymbol&Demo&arm64-4c4c4.zip"));
        List<String> lines = entries.get("buglySymbol&Demo&arm64&" + THIN_UUID + ".symbol");
        // The File header names the DWARF file inside the bundle, not the bundle passed as -i.
        assertHeader(lines, dwarf.getCanonicalPath(), "arm64");
        assertEquals("4001\t4011\t_compute\tmain.c:4", lines.get(6));
        assertTrue(lines.contains("40e5\t40f5\t_helper_twice\tutil.c:8"));
    }

    @Test
    public void fileNearTheRootWithoutOutputGoesToTheWorkingDirectory() throws Exception {
        // Two folders below the root: the climb for a ".app.dSYM" bundle stops at the root.
        TemporaryFolder top = new TemporaryFolder(new File("/tmp"));
        top.create();
        // The zip lands in the JVM's working directory; keeping its absolute path lets the finally
        // block remove it, and the temp folder, even when an assertion fails.
        File zip = new File("buglySymbol&Demo&arm64-4c4c4.zip").getAbsoluteFile();
        try {
            File dwarf = top.newFile("Demo");
            Files.copy(resource("Demo.app.dSYM/Contents/Resources/DWARF/Demo").toPath(), dwarf.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            MachSymbolMain.main(new String[] { "-i", dwarf.getPath() });

            List<String> lines = readZip(zip).get("buglySymbol&Demo&arm64&" + THIN_UUID + ".symbol");
            assertHeader(lines, dwarf.getCanonicalPath(), "arm64");
        } finally {
            zip.delete();
            top.delete();
        }
    }

    @Test
    public void symtabEndsEachSymbolWithItsOwnSection() throws Exception {
        // Three 64-bit nlist entries (defined in a section): _a in section 1 at 0x1000, _b in 1 at
        // 0x1040, _c in 2 at 0x2000; then the string table.
        ByteBuffer bytes = ByteBuffer.allocate(48 + 10).order(ByteOrder.LITTLE_ENDIAN);
        // Each row is string-table offset, section number and address; offsets 1, 4 and 7 point at
        // _a, _b and _c in the table written below.
        long[][] nlist = { { 1, 1, 0x1000 }, { 4, 1, 0x1040 }, { 7, 2, 0x2000 } };
        for (long[] n : nlist) {
            // One 64-bit entry is 16 bytes: a 4-byte string offset, a type byte, a section byte, a
            // 2-byte desc and an 8-byte value, so the three entries fill bytes 0 to 47.
            bytes.putInt((int) n[0]).put((byte) 0x0F).put((byte) n[1]).putShort((short) 0).putLong(n[2]);
        }
        // The 10-byte string table follows at offset 48, matching stroff and strsize below.
        bytes.put("\0_a\0_b\0_c\0".getBytes(StandardCharsets.US_ASCII));
        File path = tmp.newFile();
        Files.write(path.toPath(), bytes.array());

        MachCommandParser command = new MachCommandParser();
        Vector<MachCommandParser.Section> sections = new Vector<>();
        // Section 1 spans 0x1000 to 0x1100 and section 2 spans 0x2000 to 0x2080.
        for (long[] s : new long[][] { { 0x1000, 0x100 }, { 0x2000, 0x80 } }) {
            MachCommandParser.Section section = command.new Section();
            section.addr = s[0];
            section.size = s[1];
            sections.add(section);
        }
        // From entry 0, 2 and 3: all three, only the last, and none of them kept.
        int[] firsts = { 0, 2, 3 };
        // _a ends where _b starts, at 0x1040. _b ends at its section's end, 0x1000 + 0x100 =
        // 0x1100, and _c at 0x2000 + 0x80 = 0x2080, rather than running into the next section.
        String[][] expected = { { "_a 1000-1040", "_b 1040-1100", "_c 2000-2080" }, { "_c 2000-2080" }, {} };
        for (int i = 0; i < firsts.length; i++) {
            int first = firsts[i];
            MachCommandParser.SymtabCommand symtab = command.new SymtabCommand();
            symtab.is32Bit = false;
            // symoff and nsyms skip the first entries: from entry 2 the table starts at byte 32
            // and holds one symbol, and from entry 3 it holds none.
            symtab.symoff = 16 * first;
            symtab.nsyms = 3 - first;
            symtab.stroff = 48;
            symtab.strsize = 10;
            MachSymtabParser parser = new MachSymtabParser();
            // parse must return true even when there are zero symbols to read.
            assertTrue("from entry " + first, parser.parse(symtab, sections, path.getPath()));
            List<String> entries = new ArrayList<>();
            for (MachSymtabParser.SymtabEntry e : parser.entries) {
                entries.add(e.name + " " + Long.toHexString(e.value) + "-" + Long.toHexString(e.endAddress));
            }
            assertEquals(Arrays.asList(expected[i]), entries);
        }
    }

    @Test
    public void missingInputAndNonZipOutputAreRefused() throws Exception {
        String fat = resource("DemoFat").getPath();
        MachSymbolMain.main(new String[] { "-i", new File(tmp.getRoot(), "none").getPath(), "-o", tmp.getRoot() + "/a.zip" });
        MachSymbolMain.main(new String[] { "-i", fat, "-o", tmp.getRoot() + "/a.ZIP" });
        // A missing input and an upper-case .ZIP output both leave the temp folder empty.
        assertArrayEquals(new String[0], tmp.getRoot().list());
    }

    @Test
    public void fatHeaderArchNames() {
        long[][] types = { { 7, 3 }, { 16777223, 3 }, { 12, 6 }, { 12, 9 }, { 12, 11 }, { 12, 10 }, { 16777228, 0 },
                { 16777228, 1 }, { 16777228, 2 }, { 18, 0 } };
        String[] names = { "x86", "x86_64", "armv6", "armv7", "armv7s", "arm_12_10", "arm64", "arm64v8", "arm64_12_2",
                "undef_arch" };
        for (int i = 0; i < types.length; i++) {
            // Known pairs map to fixed names; other ARM subtypes come back as arm_ or arm64_
            // followed by both numbers, as in arm_12_10 and arm64_12_2, and an unlisted type gives
            // undef_arch.
            assertEquals(names[i], MachFatParser.archName(types[i][0], types[i][1]));
        }
    }
}
