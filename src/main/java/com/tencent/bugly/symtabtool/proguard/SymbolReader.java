/*
 * Reads a fixed-size symbol table from a binary file and returns it as Symbol objects sorted by
 * address. readSymbols opens the file through openFile, seeks to the table and calls readEntry
 * count times to collect raw records. It keeps only records whose type is 2 and whose value is
 * nonzero, resolves their names through the given StringTable, and closes the reader. Symbols of
 * size zero then take the next symbol's address as their end.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public final class SymbolReader {

    // 文件路径
    private String path = null;
    // 位数（32/64）
    private long bitness = 0;
    // 打开文件时使用的字节序
    private long endian = 0;
    // 文件
    private BinaryFileReader reader = null;

    /**
     * Holds one raw record with every field widened to long, so the 32-bit and 64-bit layouts fill
     * the same shape; name is the value later handed to StringTable.readString.
     */
    public static final class SymbolEntry {

        public final void setName(long name) {
            this.name = name;
        }

        public final void setInfo(long info) {
            this.info = info;
        }

        public final void setValue(long value) {
            this.value = value;
        }

        public final void setSize(long size) {
            this.size = size;
        }


        public final long getName() {

            return name;
        }

        public final long getInfo() {
            return info;
        }

        public final long getValue() {
            return value;
        }

        public final long getSize() {
            return size;
        }

        private long name = 0;
        private long info = 0;
        private long value = 0;
        private long size = 0;
    }

    /**
     * bitness must be 32 or 64 for readEntry to fill anything beyond the name; endian is passed
     * unchanged to BinaryFileReader.
     */
    public SymbolReader(final String path, final long bitness, final long endian) {
        this.path = path;
        this.bitness = bitness;
        this.endian = endian;
    }

    /**
     * 打开文件
     *
     * @return 打开文件结果
     */
    private boolean openFile() {
        // Drops any reader left by an earlier call before opening a new one in the file's byte order.
        if ((null != reader) && (false != reader.close())) {
            reader = null;
        }

        try {
            // A constructor failure is logged and reported as false, which makes readSymbols
            // return null.
            reader = new BinaryFileReader(path, endian);
        }
        catch (Exception ex) {
            Logger.logError(ex);

            return false;
        }

        return true;
    }

    /**
     * 读取一个符号表项
     */
    private SymbolEntry readEntry() {
        try {
            SymbolEntry entry = new SymbolEntry();

            // Both layouts start with the 4-byte name, but the remaining fields come in a
            // different order, so the branch must match the file's bitness.
            entry.setName(reader.readInt());

            // A 32-bit record is 16 bytes: value and size as 4-byte ints, then info, then a byte
            // and a short that are read only to step past them.
            if (32 == bitness) {
                entry.setValue(reader.readInt());
                entry.setSize(reader.readInt());
                entry.setInfo(reader.readByte());
                reader.readByte();
                reader.readShort();
            }
            else if (64 == bitness) {
                // A 64-bit record is 24 bytes: info and the two skipped fields follow the name
                // directly, then value and size as 8-byte longs.
                entry.setInfo(reader.readByte());
                reader.readByte();
                reader.readShort();
                entry.setValue(reader.readLong());
                entry.setSize(reader.readLong());
            }
            else {
                // Any other bitness still returns an entry holding only its name; its info stays
                // 0, so readSymbols drops it by type.
                Logger.error("File format error");
            }

            return entry;
        }
        catch (IOException ex) {
            Logger.logError(ex);
        }

        return null;
    }

    /**
     * 读取所有符号表
     *
     * @return 读取结果
     */
    public final Vector<Symbol> readSymbols(final long offset, final long count, final StringTable stringTable) {
        // This offset is where the table starts and is passed to seek. The reader is closed on
        // every return path.
        if (false == openFile()) {
            if ((null != reader) && (false != reader.close())) {
                reader = null;
            }

            return null;
        }

        if (false == reader.seek(offset)) {
            if ((null != reader) && (false != reader.close())) {
                reader = null;
            }

            return null;
        }

        // 读取符号表项
        Vector<SymbolEntry> entries = new Vector<>();

        // Records are read back to back from the seek position because each has a fixed size; a
        // count of 0 yields an empty list.
        for (int i = 0; i<count; ++i) {
            SymbolEntry entry = readEntry();

            // An entry that cannot be read fails the whole table.
            if (null == entry) {
                if ((null != reader) && (false != reader.close())) {
                    reader = null;
                }

                return null;
            }

            entries.add(entry);
        }

        // 只保留类型为 2 且地址非零的符号
        Vector<Symbol> symbols = new Vector<>();

        for (int se = 0; se<entries.size(); ++se) {
            SymbolEntry entry = entries.get(se);
            // The type is the low four bits of info: info 0x12 masks to 2 and is kept, while 0x11
            // masks to 1 and is skipped.
            int type = (int)(entry.getInfo() & 0x000F);

            if ((2 != type) || (entry.getValue() == 0)) {
                continue;
            }

            Symbol symbol = new Symbol();

            symbol.setName(stringTable.readString(entry.getName()));
            symbol.setAddress(entry.getValue());
            // The end is address plus size, for example 0x1000 with size 0x40 gives 0x1040; size 0
            // leaves end equal to address, which the last loop looks for.
            symbol.setEnd(symbol.getAddress()+entry.getSize());

            symbols.add(symbol);
        }

        if ((null != reader) && (false != reader.close())) {
            reader = null;
        }

        // Sorting by address lets the next loop treat the following element as the nearest address
        // at or above this one.
        Collections.sort(symbols, new Comparator<Symbol>() {

            @Override
            public int compare(Symbol o1, Symbol o2) {
                return Long.compare(o1.getAddress(), o2.getAddress());
            }
        });

        for (int i = 0; i<symbols.size(); ++i) {
            Symbol symbol = symbols.elementAt(i);

            // Only zero-size symbols are widened: 0x2000 with size 0 followed by 0x2080 gets end
            // 0x2080.
            if (symbol.getEnd() != symbol.getAddress()) {
                continue;
            }

            // The last symbol has no neighbour, so if its size is zero its end stays equal to its
            // address.
            if ((i+1) >= symbols.size()) {
                continue;
            }

            Symbol next = symbols.elementAt(i+1);

            symbol.setEnd(next.getAddress());
        }

        return symbols;
    }
}
