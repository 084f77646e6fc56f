/*
 * Tests the Android symbol tool end to end on prebuilt .so files: SymtabToolAndroid.main and
 * DwarfUtils.extractSymtab write symbol files and zips, SymtabConfig.parse reads the command line
 * and a settings file, and the uuid and arch helpers read single files. Inputs are copied or
 * patched into a temporary folder, and outputs are read back with readZip and compared through
 * body, the rows after the Symbol table line. run starts a separate JVM so exit codes can be
 * checked.
 */
package com.tencent.bugly.symtabtool.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.symtabtool.proguard.DwarfUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymtabToolAndroidTest {

    // Last 16 bytes of the GNU build-id (readelf -n) of libdemo-dwarf4.so.
    private static final String DWARF4_SHA1 = "f26eae28f05fd2f064681234f0e4fe44";
    /**
     * Name pattern buglySymbol&arch&file name without .so&uuid.symbol; the zip for a single file
     * uses the same name ending in .zip.
     */
    private static final String DWARF4_SYMBOL = "buglySymbol&x86&libdemo-dwarf4&" + DWARF4_SHA1 + ".symbol";
    // Rows of llvm-dwarfdump --debug-line, each up to the next row within its function, and the
    // two thunks that only nm lists.
    private static final List<String> DWARF4_BODY = Arrays.asList(
            "1020\t102d\tsquare\tdemo.c:4", "102d\t1033\tsquare\tdemo.c:5", "1033\t1035\tsquare\tdemo.c:6",
            "1035\t1047\tcompute\tdemo.c:9", "1047\t1055\tcompute\tdemo.c:10", "1055\t1063\tcompute\tdemo.c:11",
            "1063\t1068\tcompute\tdemo.c:11", "1068\t106d\tcompute\tdemo.c:12",
            "106d\t1071\t__x86.get_pc_thunk.ax", "1071\t1075\t__x86.get_pc_thunk.bx",
            "1075\t1085\tscale\tutil.c:5", "1085\t1091\tscale\tutil.c:6", "1091\t1097\tscale\tutil.c:7",
            "1097\t1099\tscale\tutil.c:8");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves a classpath resource under /android/ to a File, which needs the resource on disk
     * rather than inside a jar.
     */
    private static File resource(String name) throws Exception {
        return new File(SymtabToolAndroidTest.class.getResource("/android/" + name).toURI());
    }

    /**
     * mkdirs creates the arch subfolders used in the folder test; Files.copy throws if the target
     * already exists.
     */
    private File copy(String name, File dir) throws Exception {
        dir.mkdirs();
        File to = new File(dir, name);
        Files.copy(resource(name).toPath(), to.toPath());
        return to;
    }

    // A copy of the resource with bytes put at an offset, cut to length bytes.
    private File patch(String name, File to, int at, byte[] bytes, int length) throws Exception {
        // copyOf cuts bytes beyond length or pads with zeros past the file's end, so an empty
        // bytes array with a short length only truncates, as for libcut.so.
        byte[] file = Files.readAllBytes(resource(name).toPath());
        System.arraycopy(bytes, 0, file, at, bytes.length);
        Files.write(to.toPath(), Arrays.copyOf(file, length));
        return to;
    }

    private static Map<String, List<String>> readZip(File zip) throws Exception {
        Map<String, List<String>> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Entries keep zip order in the LinkedHashMap; split drops trailing empty strings, so
            // a final newline adds no empty line.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
            }
        }
        return entries;
    }

    private static List<String> body(List<String> symbol) {
        // If the Symbol table line is missing, indexOf gives -1 and the whole list is returned.
        return symbol.subList(symbol.indexOf("Symbol table:") + 1, symbol.size());
    }

    private static int run(String... args) throws Exception {
        // The tool runs in a new JVM with this JVM's class path, so its exit code can be read
        // without ending the test run; all output is discarded.
        List<String> command = new java.util.ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                SymtabToolAndroid.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
    }

    @Test
    public void soWithDwarfGivesZipOfSymbolFileWithHeaderAndLines() throws Exception {
        File so = copy("libdemo-dwarf4.so", tmp.getRoot());
        File zip = new File(tmp.getRoot(), "out.zip");
        SymtabToolAndroid.main(new String[] { "-i", so.getPath(), "-o", zip.getPath() });

        // With -o naming a file the zip goes there, and the symbol file is also left beside the
        // input in the temporary root.
        assertEquals(zip.getAbsolutePath(), SymtabToolAndroid.symtabFileName);
        assertTrue(new File(tmp.getRoot(), DWARF4_SYMBOL).isFile());
        Map<String, List<String>> entries = readZip(zip);
        assertEquals(Arrays.asList(DWARF4_SYMBOL), Arrays.asList(entries.keySet().toArray()));
        List<String> lines = entries.get(DWARF4_SYMBOL);
        // Symbols:\t14 matches the 14 rows of DWARF4_BODY, and SHA-1 carries the same hex digits
        // as the uuid in the file name.
        assertEquals(Arrays.asList("File:\t" + so.getAbsolutePath(), "Format:\tELF/32-Bit", "Arch:\tx86", "Symbols:\t14",
                "Tool Version:\t2.7.1", "File Version:\t1.4", "SO Version:\t1.0.2", "SHA-1:\t" + DWARF4_SHA1),
                lines.subList(0, 8));
        assertTrue(lines.get(8).matches("Built Time:\t\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Symbol table:", lines.get(9));
        assertEquals(DWARF4_BODY, body(lines));
    }

    @Test
    public void folderGivesOneSymbolFilePerSoAndSkipsObjectsArchivesOtherFilesAndFailingSos() throws Exception {
        File libs = tmp.newFolder("libs");
        // demo.c, demo.o, libdemo.a and libdemo-notext.so give no entry; of this list only dwarf2,
        // dwarf3 and nodebug reach the zip.
        for (String name : new String[] { "libdemo-dwarf2.so", "libdemo-dwarf3.so", "libdemo-nodebug.so",
                "libdemo-notext.so", "demo.c", "demo.o", "libdemo.a" }) {
            copy(name, libs);
        }
        // Arch subfolders are searched too: the 64-bit x86 and the two ARM files give entries
        // under their own arch names.
        copy("libdemo64.so", new File(libs, "x86_64"));
        copy("libdemo-armv7.so", new File(libs, "armeabi-v7a"));
        copy("libdemo-armv5.so", new File(libs, "armeabi"));
        Files.write(new File(libs, "libtext.so").toPath(), "not an ELF file".getBytes());
        // A machine missing from the arch table (RISC-V, 0xf3) in 64 and 32 bits, section headers cut
        // off, and a .symtab size (readelf -S: header 13 at 0x3414) beyond the end of the file.
        byte[] riscv = { (byte)0xf3, 0 };
        // Offset 18 is e_machine in the ELF header; 0xf3 little-endian makes the arch unknown, so
        // neither RISC-V copy gives an entry.
        patch("libdemo64.so", new File(libs, "libriscv64.so"), 18, riscv, (int)resource("libdemo64.so").length());
        patch("libdemo-nodebug.so", new File(libs, "libriscv32.so"), 18, riscv, 13452);
        patch("libdemo-nodebug.so", new File(libs, "libcut.so"), 0, new byte[0], 13000);
        // In a 32-bit section header sh_size sits 20 bytes in; bytes 0, 0, 1, 0 little-endian set
        // it to 0x10000, which is 65536.
        patch("libdemo-nodebug.so", new File(libs, "libbigsymtab.so"), 0x3414 + 20, new byte[] { 0, 0, 1, 0 }, 13452);
        File out = tmp.newFolder("out");

        SymtabToolAndroid.main(new String[] { "-i", libs.getPath(), "-o", out.getPath() });

        String dwarf2 = "buglySymbol&x86&libdemo-dwarf2&11ac21f9f07db435748d0ebfa9b09236.symbol";
        String dwarf3 = "buglySymbol&x86&libdemo-dwarf3&61695260f61cc4763474858d6d8f93be.symbol";
        String nodebug = "buglySymbol&x86&libdemo-nodebug&27130910483cb9e29e53cacc881f37ea.symbol";
        String x64 = "buglySymbol&x86_64&libdemo64&a3d0cffcb45bfc8e612f0f80a8bb6de0.symbol";
        // With -o naming a folder, the tool writes a single buglySymbol.zip there.
        Map<String, List<String>> entries = readZip(new File(out, "buglySymbol.zip"));
        // The expected order matches ascending entry names, since & sorts before - and x86& before
        // x86_64&.
        assertEquals(Arrays.asList("buglySymbol&armeabi&libdemo-armv5&1a3806601cffdb0142fcd172bc5c1d2d.symbol",
                "buglySymbol&armeabi-v7a&libdemo-armv7&fccffd8028b7cc661258165ad6c09467.symbol", dwarf2, dwarf3,
                nodebug, x64), Arrays.asList(entries.keySet().toArray()));
        // DWARF 2 and 3 line tables give the same records as DWARF 4.
        assertEquals(DWARF4_BODY, body(entries.get(dwarf2)));
        assertEquals(DWARF4_BODY, body(entries.get(dwarf3)));
        // 64-bit: the second unit starts where the first one's sequence ends.
        assertEquals("Format:\tELF/64-Bit", entries.get(x64).get(1));
        assertEquals(Arrays.asList("1059\t105b\tcompute\tdemo.c:12", "105b\t1062\tscale\tutil.c:5"),
                body(entries.get(x64)).subList(7, 9));
        // No debug sections: the function symbols only, each up to its size.
        assertEquals("Symbols:\t5", entries.get(nodebug).get(3));
        // Each record runs from the symbol's start to start plus size, for example square 0x1020 +
        // 0x15 = 0x1035.
        assertEquals(Arrays.asList("1020\t1035\tsquare", "1035\t106d\tcompute", "106d\t1071\t__x86.get_pc_thunk.ax",
                "1071\t1075\t__x86.get_pc_thunk.bx", "1075\t1099\tscale"), body(entries.get(nodebug)));
    }

    @Test
    public void zipGoesToTheInputFolderOrIntoTheOutputFolderAndOffsetMovesAddresses() throws Exception {
        File in = tmp.newFolder("in");
        File so = copy("libdemo-dwarf4.so", in);
        String zipName = DWARF4_SYMBOL.replace(".symbol", ".zip");

        // Without -o the zip is written beside the input and its absolute path returned.
        assertEquals(new File(in, zipName).getAbsolutePath(),
                DwarfUtils.extractSymtab(SymtabConfig.parse(new String[] { "-i", so.getPath() })));
        File out = tmp.newFolder("out");
        String zip = DwarfUtils.extractSymtab(
                SymtabConfig.parse(new String[] { "-i", so.getPath(), "-o", out.getPath(), "-oa", "1f000" }));
        assertEquals(new File(out, zipName).getAbsolutePath(), zip);
        List<String> body = body(readZip(new File(zip)).get(DWARF4_SYMBOL));
        assertEquals("20020\t2002d\tsquare\tdemo.c:4", body.get(0));
        assertEquals("20097\t20099\tscale\tutil.c:8", body.get(13));
    }

    @Test
    public void settingsFillOnlyWhatTheCommandLineLeftUnset() throws Exception {
        File so = copy("libdemo-dwarf4.so", tmp.getRoot());
        File settings = tmp.newFile("settings.txt");
        // Settings are key = value lines with # comments; keys written as Input and Upload are
        // accepted, and spaces around = are allowed.
        Files.write(settings.toPath(), Arrays.asList("# settings", "Input = " + so.getPath(), "id=file-id",
                "key=file-key", "version=1.0", "offset=400", "bugly=1.x", "Upload=true", "debug=yes"));

        SymtabConfig config = SymtabConfig.parse(
                new String[] { "-id", "cli-id", "-s", settings.getPath(), "-key", "cli-key" });
        assertEquals(Arrays.asList(so), config.getSoFiles());
        assertEquals("cli-id", config.getAppId());
        assertEquals("cli-key", config.getAppKey());
        assertEquals("1.0", config.getAppVersion());
        assertEquals(0x400, config.getOffset());
        assertEquals("1.x", config.buglyVersion);
        assertTrue(config.isUpload());
        assertFalse(config.isDebug());

        config = SymtabConfig.parse(
                new String[] { "-bugly", "2.x", "-oa", "10", "-s", settings.getPath(), "-oa", "0x20" });
        assertEquals("2.x", config.buglyVersion);
        assertEquals(0x10, config.getOffset());
        // With no -bugly given anywhere the version defaults to 2.x.
        assertEquals("2.x", SymtabConfig.parse(new String[] { "-i", so.getPath() }).buglyVersion);
        // an existing file not named .zip is not taken as output
        assertNull(SymtabConfig.parse(new String[] { "-i", so.getPath(), "-o", settings.getPath() }).getOutputPath());
    }

    @Test
    public void argumentsWithoutInputAreUnusableButMappingUploadIsAccepted() {
        // No input file makes parse return null, as does -i with no value; -u with -mapping needs
        // no input.
        assertNull(SymtabConfig.parse(new String[] { "-id", "1", "-key", "k" }));
        assertNull(SymtabConfig.parse(new String[] { "-u", "-i" }));
        assertNotNull(SymtabConfig.parse(new String[] { "-u", "-mapping", "mapping.txt" }));
    }

    @Test
    public void uuidAndArchOfOneSo() throws Exception {
        assertEquals(DWARF4_SHA1, SymtabToolAndroid.getSoFileUuid(resource("libdemo-dwarf4.so").getPath()));
        // Without a build-id: 128 bytes from .text (offset 0x1020, size 0x79; readelf -S) folded by XOR.
        byte[] file = Files.readAllBytes(resource("libdemo-nodebug.so").toPath());
        StringBuilder fold = new StringBuilder();
        for (int j = 0; j < 16; j++) {
            int b = 0;
            for (int i = 0; i < 128; i += 16) {
                // The fold XORs the 8 blocks of 16 bytes column by column; & 0xFF drops the sign
                // extension of Java bytes.
                b ^= file[0x1020 + i + j];
            }
            fold.append(String.format("%02x", b & 0xFF));
        }
        assertEquals(fold.toString(), SymtabToolAndroid.getSoFileUuid(resource("libdemo-nodebug.so").getPath()));
        assertEquals("armeabi-v7a", SymtabToolAndroid.getSoFileArch(resource("libdemo-armv7.so").getPath()));
        assertEquals("armeabi", SymtabToolAndroid.getSoFileArch(resource("libdemo-armv5.so").getPath()));
        assertEquals("x86_64", SymtabToolAndroid.getSoFileArch(resource("libdemo64.so").getPath()));
        File riscv = patch("libdemo-nodebug.so", tmp.newFile("libriscv.so"), 18, new byte[] { (byte)0xf3, 0 }, 13452);
        // An unknown e_machine gives a null arch.
        assertNull(SymtabToolAndroid.getSoFileArch(riscv.getPath()));
    }

    @Test
    public void exitCodesAreOneForUnusableArgumentsAndTwoForFailedExtraction() throws Exception {
        // No input exits 1; a C source and the .so without text exit 2; a plain .so exits 0 and
        // leaves its zip beside it.
        assertEquals(1, run("-o", "x.zip"));
        assertEquals(2, run("-i", resource("demo.c").getPath()));
        assertEquals(2, run("-i", resource("libdemo-notext.so").getPath()));
        File so = copy("libdemo-nodebug.so", tmp.getRoot());
        assertEquals(0, run("-i", so.getPath()));
        assertTrue(new File(tmp.getRoot(), "buglySymbol&x86&libdemo-nodebug&27130910483cb9e29e53cacc881f37ea.zip")
                .isFile());
    }
}
