package com.tencent.bugly.symtabtool.proguard;

import java.util.Vector;

/**
 * One ELF section by file offset, size and entry size, with the helpers that turn symbols into a
 * merged symbol table.
 */
public final class Section {

    private long offset = 0;
    private long size = 0;
    private long entrySize = 0;

    public final long getOffset() {
        return offset;
    }

    public final long getSize() {
        return size;
    }

    public final long getEntrySize() {
        return entrySize;
    }

    public final void setOffset(long offset) {
        this.offset = offset;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final void setEntrySize(long entrySize) {
        this.entrySize = entrySize;
    }

    public static SymbolTableBuilder buildSymbolTable(Vector<Symbol> symbols) {
        return mergeSymbolTable(symbols, null);
    }

    /**
     * The DWARF symbols are added first, so on the same address, or inside a DWARF record, the
     * merge keeps the DWARF record and drops the ELF symbol.
     */
    public static SymbolTableBuilder mergeSymbolTable(Vector<Symbol> symbols, SymbolTableBuilder dwarf) {
        SymbolTableBuilder table = new SymbolTableBuilder();
        if (null != dwarf) {
            for (Symbol symbol = dwarf.next(); null != symbol; symbol = dwarf.next()) {
                if (false == table.add(symbol)) {
                    return null;
                }
            }
            dwarf.close();
        }
        if ((false == table.addAll(symbols)) || (false == table.merge())) {
            return null;
        }
        return table;
    }
}
