package com.tencent.bugly.symtabtool.proguard;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class SymbolTableBuilderTest {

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
        table.add(symbol("ff\t100\tlow"));
        table.add(symbol("1000\t1004\tsame-start"));
        table.add(symbol("1008\t100c\tinside"));
        table.add(symbol("187a00\t187a10\tlast\tsrc/a.c:3-5"));
        table.merge();

        List<String> lines = drain(table);
        assertEquals(100001, table.getSymbolCount());
        assertEquals(100001, lines.size());
        assertEquals("1000\t1010\tf0\n", lines.get(0));
        assertEquals("1010\t1020\tf1\n", lines.get(1));
        assertEquals("1879f0\t187a00\tf99999\n", lines.get(99999));
        assertEquals("187a00\t187a10\tlast\tsrc/a.c:3-5\n", lines.get(100000));
    }

    @Test
    public void dwarfRecordsWinOverElfSymbols() {
        SymbolTableBuilder dwarf = new SymbolTableBuilder();
        dwarf.add(symbol("2000\t2008\tf\ta.c:1"));
        dwarf.add(symbol("2008\t2010\tf\ta.c:2"));
        Vector<Symbol> elf = new Vector<>(Arrays.asList(symbol("2000\t2010\tf"), symbol("2010\t2020\tg")));

        SymbolTableBuilder table = Section.mergeSymbolTable(elf, dwarf);

        assertEquals(3, table.getSymbolCount());
        assertEquals(Arrays.asList("2000\t2008\tf\ta.c:1\n", "2008\t2010\tf\ta.c:2\n", "2010\t2020\tg\n"), drain(table));
    }
}
