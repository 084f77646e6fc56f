package com.tencent.bugly.symtabtool.proguard;

import static org.junit.Assert.assertEquals;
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
            out.write(b);
        }
    }

    private static void putLe(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void setAddress(ByteArrayOutputStream out, long address, int size) {
        put(out, 0, size + 1, 2);
        putLe(out, address, size);
    }

    /** One line-program unit of the given version: min_inst 4, line_base -5, line_range 14, opcode_base 13. */
    private static byte[] unit(int version, int addressSize) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        put(header, 4);
        if (version >= 4) {
            put(header, 1);                             // maximum_operations_per_instruction
        }
        put(header, 1, 0xFB, 14, 13, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1);
        header.write("inc\0\0a.c\0\1\0\0b.c\0\0\0\0\0".getBytes("US-ASCII"));

        ByteArrayOutputStream program = new ByteArrayOutputStream();
        setAddress(program, 0x1000, addressSize);
        put(program, 20);                               // special: address +0, line +2 -> row 0x1000 line 3
        put(program, 3, 0x7F, 1);                       // advance_line -1, copy: same address, line 2
        put(program, 4, 2, 9, 0x10, 0);                 // set_file 2, fixed_advance_pc 0x10
        put(program, 33);                               // special: address +4, line +1 -> row 0x1014 line 3
        put(program, 8, 2, 2);                          // const_add_pc (+17*4), advance_pc 2 (+2*4) -> 0x1060
        put(program, 0, 5, 3, 'c', '.', 'c', 0, 0, 0, 0, 4, 3); // define_file "c.c", set_file 3
        put(program, 0, 2, 4, 5, 6, 5, 7, 7, 10, 11, 12, 1);    // discriminator, negate_stmt, column, flags, isa
        put(program, 1, 0, 1, 1);                       // copy -> row 0x1060 line 3, end_sequence
        setAddress(program, 0x2000, addressSize);
        put(program, 1, 0, 1, 1);                       // copy -> row 0x2000 line 1 file 1, end_sequence

        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        putLe(unit, 2 + 4 + header.size() + program.size(), 4);
        putLe(unit, version, 2);
        putLe(unit, header.size(), 4);
        header.writeTo(unit);
        program.writeTo(unit);
        return unit.toByteArray();
    }

    @Test
    public void runsDwarf2To4LinePrograms() throws Exception {
        LineProgramParser[] parsers = { new DwarfLineInfoParser(), new DwarfLineParserV3(), new DwarfLineParserV4() };
        for (int version = 2; version <= 4; version++) {
            LineProgramParser parser = parsers[version - 2];
            parser.is32Bit = version == 2;
            byte[] unit = unit(version, parser.is32Bit ? 4 : 8);
            // 3 bytes before the unit, and a special opcode after it that must not be run.
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            put(file, 0xAA, 0xBB, 0xCC);
            file.write(unit);
            put(file, 0x21);
            File path = tmp.newFile();
            Files.write(path.toPath(), file.toByteArray());

            assertTrue(parser.parse(path.getPath(), 3));
            assertEquals(unit.length, parser.unitLength + parser.lengthFieldSize);
            List<String> rows = new ArrayList<>();
            for (LineProgramParser.Symbol s : parser.symbols) {
                rows.add(Long.toHexString(s.startAddress) + " " + Long.toHexString(s.endAddress) + " "
                        + s.sourceFile + ":" + s.lineStart + "-" + s.lineEnd);
            }
            assertEquals("version " + version, List.of("1000 1001 a.c:3-2", "1014 1015 b.c:3-0", "1060 1061 c.c:3-0",
                    "2000 2001 a.c:1-0"), rows);
        }
    }

    @Test
    public void readsLeb128ValuesAndCountsTheirBytes() throws Exception {
        LineProgramParser parser = new DwarfLineParserV4();
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(new byte[] {
                (byte) 0xE5, (byte) 0x8E, 0x26, 0x7F, (byte) 0x80, 0x01,
                0x7F, (byte) 0x80, 0x7F, 0x3F, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x7F }));
        assertEquals(624485, parser.new UnsignedLeb128Reader(in).value);
        assertEquals(127, parser.new UnsignedLeb128Reader(in).value);
        assertEquals(128, parser.new UnsignedLeb128Reader(in).value);
        assertEquals(-1, parser.new SignedLeb128Reader(in).value);
        assertEquals(-128, parser.new SignedLeb128Reader(in).value);
        assertEquals(63, parser.new SignedLeb128Reader(in).value);
        assertEquals(-(1L << 28), parser.new SignedLeb128Reader(in).value);
        assertEquals(-15, parser.programRemaining);
    }
}
