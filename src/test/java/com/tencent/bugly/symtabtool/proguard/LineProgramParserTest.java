/*
 * Builds DWARF line-number program units byte by byte and runs the version 2, 3 and 4 parsers, the
 * section-level parser and the LEB128 and skip helpers over them. unit writes header and opcode
 * program into separate streams so their sizes are known before the length fields are written.
 * Each file puts three bytes before the data, so parsing has to start at the given offset. rows
 * flattens parsed symbols into "start end file:lineStart-lineEnd" strings for comparison.
 */
package com.tencent.bugly.symtabtool.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LineProgramParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void put(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so each value up to 0xFF
            // lands as one byte.
            out.write(b);
        }
    }

    private static void putLe(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            // Low byte first: 0x1000 with size 4 gives 00 10 00 00.
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void setAddress(ByteArrayOutputStream out, long address, int size) {
        // An extended opcode: the 0 escape, then length size + 1 covering sub-opcode 2
        // (set_address) and the address bytes.
        put(out, 0, size + 1, 2);
        putLe(out, address, size);
    }

    /**
     * One line-program unit of the given version: min_inst 4, line_base -5, line_range 14, opcode_base 13;
     * rows at base + 0x1000.. and base + 0x2000; 64-bit DWARF form if dwarf64.
     */
    private static byte[] unit(int version, int addressSize, long base, boolean dwarf64) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        put(header, 4);
        if (version >= 4) {
            put(header, 1);                             // maximum_operations_per_instruction
        }
        put(header, 1, 0xFB, 14, 13, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1);
        header.write("inc\0\0a.c\0\1\0\0b.c\0\0\0\0\0".getBytes("US-ASCII"));

        ByteArrayOutputStream program = new ByteArrayOutputStream();
        setAddress(program, base + 0x1000, addressSize);
        put(program, 20);                               // special: address +0, line +2 -> row 0x1000 line 3
        put(program, 3, 0x7F, 1);                       // advance_line -1, copy: same address, line 2
        put(program, 4, 2, 9, 0x10, 0);                 // set_file 2, fixed_advance_pc 0x10
        put(program, 33);                               // special: address +4, line +1 -> row 0x1014 line 3
        put(program, 8, 2, 2);                          // const_add_pc (+17*4), advance_pc 2 (+2*4) -> 0x1060
        put(program, 0, 5, 3, 'c', '.', 'c', 0, 0, 0, 0, 4, 3); // define_file "c.c", set_file 3
        put(program, 0, 2, 4, 5, 6, 5, 7, 7, 10, 11, 12, 1);    // discriminator, negate_stmt, column, flags, isa
        put(program, 1, 0, 1, 1);                       // copy -> row 0x1060 line 3, end_sequence
        setAddress(program, base + 0x2000, addressSize);
        put(program, 1, 0, 1, 1);                       // copy -> row 0x2000 line 1 file 1, end_sequence

        // 64-bit DWARF widens both the unit length and the header length to 8 bytes and adds the
        // 0xFFFFFFFF escape in front.
        int offsetSize = dwarf64 ? 8 : 4;
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        if (dwarf64) {
            putLe(unit, 0xFFFFFFFFL, 4);
        }
        // The unit length excludes itself and the escape: 2 version bytes, the header-length
        // field, header and program.
        putLe(unit, 2 + offsetSize + header.size() + program.size(), offsetSize);
        putLe(unit, version, 2);
        putLe(unit, header.size(), offsetSize);
        header.writeTo(unit);
        program.writeTo(unit);
        return unit.toByteArray();
    }

    private static List<String> rows(List<LineProgramParser.Symbol> symbols) {
        List<String> rows = new ArrayList<>();
        for (LineProgramParser.Symbol s : symbols) {
            rows.add(Long.toHexString(s.startAddress) + " " + Long.toHexString(s.endAddress) + " "
                    + s.sourceFile + ":" + s.lineStart + "-" + s.lineEnd);
        }
        return rows;
    }

    @Test
    public void runsDwarf2To4LinePrograms() throws Exception {
        // n from 0 to 5 gives versions 2, 3, 4 in 32-bit DWARF and then again in 64-bit DWARF.
        for (int n = 0; n < 6; n++) {
            int version = 2 + n % 3;
            boolean dwarf64 = n >= 3;
            LineProgramParser parser = version == 2 ? new DwarfLineInfoParser()
                    : version == 3 ? new DwarfLineParserV3() : new DwarfLineParserV4();
            // Only the version 2 parser is set to 32-bit, and the address size written follows it:
            // 4 bytes, else 8.
            parser.is32Bit = version == 2;
            byte[] unit = unit(version, parser.is32Bit ? 4 : 8, 0, dwarf64);
            // 3 bytes before the unit, and a special opcode after it that must not be run.
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            put(file, 0xAA, 0xBB, 0xCC);
            file.write(unit);
            // 0x21 is 33, the same special opcode used inside the unit; the exactly four expected
            // rows show it was not run.
            put(file, 0x21);
            File path = tmp.newFile();
            Files.write(path.toPath(), file.toByteArray());

            String name = "version " + version + (dwarf64 ? ", 64-bit DWARF" : "");
            assertTrue(name, parser.parse(path.getPath(), 3));
            // The length field takes 4 bytes, or 12 with the escape in 64-bit form, so unitLength
            // plus it must equal the whole unit.
            assertEquals(name, unit.length, parser.unitLength + parser.lengthFieldSize);
            assertEquals(name, List.of("1000 1001 a.c:3-2", "1014 1015 b.c:3-0", "1060 1061 c.c:3-0",
                    "2000 2001 a.c:1-0"), rows(parser.symbols));
        }
    }

    @Test
    public void lineSectionWalksEvery64BitUnitAndSortsByFullAddress() throws Exception {
        // Three 64-bit DWARF 2 units, the first with rows 2^31 above the second's.
        long[] bases = { 0x80000000L, 0, 0x40000000L };
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        put(file, 0xAA, 0xBB, 0xCC);
        for (long base : bases) {
            // These 64-bit DWARF units still use 4-byte addresses.
            file.write(unit(2, 4, base, true));
        }
        File path = tmp.newFile();
        Files.write(path.toPath(), file.toByteArray());

        MachCommandParser.Section section = new MachCommandParser().new Section();
        // offset skips the three-byte prefix and size covers the three units exactly.
        section.offset = 3;
        section.size = file.size() - 3;
        LineInfoSectionParser parser = new LineInfoSectionParser();
        assertTrue(parser.parse(section, path.getPath()));
        assertEquals(3, parser.unitCount);
        List<String> expected = new ArrayList<>();
        // Output is ordered by full unsigned address: the 0x80000000 unit comes first in the file
        // but last here, so 2^31 must sort above 0 and 0x40000000.
        for (long base : new long[] { 0, 0x40000000L, 0x80000000L }) {
            expected.add(String.format("%x %x a.c:3-2", base + 0x1000, base + 0x1001));
            expected.add(String.format("%x %x b.c:3-0", base + 0x1014, base + 0x1015));
            expected.add(String.format("%x %x c.c:3-0", base + 0x1060, base + 0x1061));
            expected.add(String.format("%x %x a.c:1-0", base + 0x2000, base + 0x2001));
        }
        assertEquals(expected, rows(parser.lines));
    }

    @Test(timeout = 10000)
    public void skippingPastTheEndOfAStreamStops() {
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(new byte[10]));
        // 4 of the 10 bytes can be skipped; 100 more cannot with 6 left, and the call must return
        // false within the timeout.
        assertTrue(BinaryUtil.skipBytes(in, 4));
        assertFalse(BinaryUtil.skipBytes(in, 100));
    }

    @Test
    public void readsLeb128ValuesAndCountsTheirBytes() throws Exception {
        LineProgramParser parser = new DwarfLineParserV4();
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(new byte[] {
                (byte) 0xE5, (byte) 0x8E, 0x26, 0x7F, (byte) 0x80, 0x01,
                0x7F, (byte) 0x80, 0x7F, 0x3F, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x7F }));
        // The three bytes hold 7-bit groups 0x65, 0x0E and 0x26: 101 + 14·128 + 38·16384 = 101 +
        // 1792 + 622592 = 624485.
        assertEquals(624485, parser.new UnsignedLeb128Reader(in).value);
        assertEquals(127, parser.new UnsignedLeb128Reader(in).value);
        assertEquals(128, parser.new UnsignedLeb128Reader(in).value);
        // Signed reads extend bit 6 of the last byte: 0x7F is -1, and 0x80 0x7F gives 0x7F·128 -
        // 16384 = -128.
        assertEquals(-1, parser.new SignedLeb128Reader(in).value);
        assertEquals(-128, parser.new SignedLeb128Reader(in).value);
        assertEquals(63, parser.new SignedLeb128Reader(in).value);
        // Five bytes put 0x7F at bits 28 to 34; extending from bit 34 gives (127 - 128)·2^28.
        assertEquals(-(1L << 28), parser.new SignedLeb128Reader(in).value);
        // Each reader subtracts its bytes from programRemaining, which starts at 0: 3 + 1 + 2 + 1
        // + 2 + 1 + 5 = 15 bytes.
        assertEquals(-15, parser.programRemaining);
    }
}
