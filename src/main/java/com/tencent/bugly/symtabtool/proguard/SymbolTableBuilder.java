/*
 * Gathers Symbol objects, drops duplicate addresses and hands them back in ascending address
 * order. With spillToDisk set, add buffers symbols and, once 100000 are pending, sorts them and
 * writes them to a temp file as one run. merge writes what is still pending as one more run and
 * merges all runs into a single symtab file, which next reads one line at a time. The
 * pendingSymbols, tempFiles, symtabFile and reader fields carry this state, so calls go add or
 * addAll, then merge (next calls it when no merged file exists), then next until null, then close.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public final class SymbolTableBuilder {

    // 标志位，是否写入文件
    private static boolean spillToDisk = true;
    // 插入和读取符号表时的大小
    private long symbolCount = 0;
    // 插入符号时的缓存区
    private Vector<Symbol> pendingSymbols = new Vector<Symbol>();
    // 文件句柄
    private File symtabFile = null;
    // 读取文件用的读句柄
    private BufferedReader reader = null;
    // 读取不落盘的symtab时的变量
    private int readIndex = 0;

    /**
     * Sorted run files waiting to be merged; merge deletes each of them and empties the list.
     */
    private Vector<File> tempFiles = null;

    /**
     * Before a merge this counts the symbols accepted by add; merge resets it and counts only what
     * it writes, so the value can drop afterwards.
     */
    public final long getSymbolCount() {
        return symbolCount;
    }

    public final boolean isEmpty() {
        if (0 == symbolCount) {
            return true;
        }

        return false;
    }

    /**
     * With spilling, the first call opens the merged file, merging first if needed, and each call
     * parses one line into a new Symbol; null marks the end or a failure.
     */
    public final Symbol next() {
        if (spillToDisk) {
            if (null == reader) {
                boolean result = true;

                if (spillToDisk) {
                    if (null == symtabFile) {
                        // When nothing was added and no runs exist, there is nothing to merge and
                        // the iteration is empty.
                        if ((false == pendingSymbols.isEmpty()) || (false == tempFiles.isEmpty())) {
                            if (false == merge()) {
                                return null;
                            }
                        }
                        else {
                            return null;
                        }
                    }

                    reader = FileHelper.openFileReader(symtabFile);

                    if (null == reader) {
                        Logger.error("SymbolTable: Failed to open symtab file！");
                        result = false;
                    }
                }
                else {
                    readIndex = 0;
                }

                if (false == result) {
                    return null;
                }
            }

            Symbol symbol = readSymbol(reader);

            // At end of file the reader is closed and cleared, so a further call reopens the
            // merged file and iteration starts again from the first symbol.
            if (null == symbol) {
                FileHelper.closeFile(reader);
                reader = null;
            }

            return symbol;
        }

        // Without spilling, readIndex walks pendingSymbols, which merge has sorted in place.
        int index = readIndex++;

        if (index>=pendingSymbols.size()) {
            return null;
        }

        return pendingSymbols.elementAt(index);
    }

    /**
     * Seeds the merge map with the first symbol of each run, visiting readers in list order, so
     * when two runs start at the same address the earlier run keeps it and the later one advances.
     * Always returns true.
     */
    private boolean fillMergeMap(TreeMap<Symbol, BufferedReader> merge, Vector<BufferedReader> readers) {
        for (BufferedReader br : readers) {
            Symbol symbol = readSymbol(br);

            while (null != symbol) {
                // The map's comparator compares addresses only, so containsKey treats any symbol
                // at an address already held as a duplicate.
                if (false == merge.containsKey(symbol)) {
                    merge.put(symbol, br);

                    break;
                }

                symbol = readSymbol(br);
            }
        }

        return true;
    }

    private void deleteTempFiles() {
        for (File file : tempFiles) {
            file.delete();
        }

        tempFiles.clear();
    }

    public final boolean merge() {
        if (spillToDisk) {
            if (false == flushToTempFile(pendingSymbols)) {
                return false;
            }

            // A previously merged file joins the runs, so merging again folds its symbols in with
            // the new ones.
            if (null != symtabFile) {
                tempFiles.add(symtabFile);
            }

            symbolCount = 0;
            symtabFile = FileHelper.createTempFile("symtab", ".symtab");

            // A reader over the previous merged file is closed, since that file is now an input
            // and will be deleted.
            if (null != reader) {
                FileHelper.closeFile(reader);
                reader = null;
            }

            Vector<BufferedReader> readers = FileHelper.openFiles(tempFiles);

            if (null == readers) {
                Logger.error("SymbolTable: Failed to open temp file！");
                return false;
            }

            BufferedWriter writer = FileHelper.openFileWriter(symtabFile);

            if (null == writer) {
                Logger.error("SymbolTable: Failed to open symtab file！");
                return false;
            }

            // ↓ 合并临时文件 ---------------------------------------------------------------------------------
            TreeMap<Symbol, BufferedReader> merge = new TreeMap<Symbol, BufferedReader>(comparator);

            fillMergeMap(merge, readers);

            Symbol lastWritten = new Symbol();

            // The map holds at most one symbol per run, so firstEntry is the lowest unmerged
            // address. Example: runs A [0x1000, 0x2000] and B [0x1000, 0x1800] seed as {0x1000
            // from A}, with B skipped to 0x1800; the loop takes 0x1000, refills 0x2000 from A,
            // then takes 0x1800 and 0x2000.
            while (false == merge.isEmpty()) {
                Map.Entry<Symbol, BufferedReader> entry = merge.firstEntry();
                Symbol first = entry.getKey();

                // A symbol is written only if lastWritten.containsAddress does not report its
                // address and the address is at least 256; a skipped symbol is still removed and
                // its run advanced.
                if (false == lastWritten.containsAddress(first.getAddress())) {
                    if (first.getAddress() >= 256) {
                        writeSymbol(writer, first);
                        lastWritten = first;
                        symbolCount++;
                    }
                }

                BufferedReader runReader = entry.getValue();

                merge.remove(first);

                // Refills from the same run, skipping addresses already in the map, so every run
                // keeps at most one entry.
                Symbol next = readSymbol(runReader);

                while (null != next) {
                    if (false == merge.containsKey(next)) {
                        merge.put(next, runReader);

                        break;
                    }

                    next = readSymbol(runReader);
                }
            }

            FileHelper.closeFiles(readers);

            // This also deletes the previous merged file, which was added to tempFiles above.
            deleteTempFiles();

            // ↑ 合并临时文件 ---------------------------------------------------------------------------------
            if (false == FileHelper.closeFile(writer)) {
                Logger.error("SymbolTable: Failed to close symtab file！");
            }

            return true;
        }

        Collections.sort(pendingSymbols, comparator);

        return true;
    }

    /**
     * Orders by address only; inside the TreeMap this also makes symbols with equal addresses the
     * same key.
     */
    private final Comparator<Symbol> comparator = new Comparator<Symbol>() {

        @Override
        public int compare(Symbol o1, Symbol o2) {
            return Long.compare(o1.getAddress(), o2.getAddress());
        }
    };

    /**
     * Closes any open reader and deletes the merged file; files still listed in tempFiles are left
     * alone.
     */
    public final void close() {
        if (null != reader) {
            FileHelper.closeFile(reader);
            reader = null;
        }

        if (null != symtabFile) {
            symtabFile.delete();
            symtabFile = null;
        }
    }

    /**
     * One record per line, parsed by Symbol.parse; end of input and read errors both give null,
     * which ends next and the merge loops.
     */
    private static Symbol readSymbol(final BufferedReader reader) {
        try {
            String record = reader.readLine();

            if (null == record) {
                return null;
            }

            Symbol symbol = new Symbol();

            return symbol.parse(record);
        }
        catch (IOException ex) {
            Logger.logError(ex);
        }

        return null;
    }

    /**
     * No separator is written between records, so readSymbol's line-based reading depends on
     * toString ending each record with a line break.
     */
    private static boolean writeSymbol(final BufferedWriter writer, final Symbol symbol) {
        String item = symbol.toString();

        if (null == item) {
            Logger.error("SymbolTable: Failed to write symbol to file！");

            return false;
        }

        try {
            writer.write(symbol.toString());
        }
        catch (IOException ex) {
            Logger.logError(ex);

            return false;
        }

        return true;
    }

    public SymbolTableBuilder() {
        symbolCount = 0;
        tempFiles = new Vector<File>();
    }

    /**
     * Sorts the given vector in place and writes it as one run; an empty vector writes no file and
     * reports success. The file is registered in tempFiles before writing, so merge and
     * deleteTempFiles see it even if writing fails.
     */
    private boolean flushToTempFile(Vector<Symbol> symbols) {
        if (symbols.isEmpty()) {
            return true;
        }

        Collections.sort(symbols, comparator);

        File f = FileHelper.createTempFile("symtab", null);

        if (null == f) {
            return false;
        }

        tempFiles.add(f);

        BufferedWriter w = FileHelper.openFileWriter(f);

        if (null == w) {
            Logger.error("SymbolTable: Failed to open file！");

            return false;
        }

        for (Symbol s : symbols) {
            if (false == writeSymbol(w, s)) {
                Logger.error("SymbolTable: Failed to write symbol to file！");

                return false;
            }
        }

        if (false == FileHelper.closeFile(w)) {
            Logger.warn("SymbolTable: Failed to close file！");
        }

        return true;
    }

    /**
     * Addresses below 256 are dropped without being counted, yet reported as success. When the
     * buffer already holds 100000 symbols it is flushed and cleared before this one is stored.
     */
    public final boolean add(final Symbol symbol) {
        if (null == symbol) {
            return false;
        }

        if (symbol.getAddress()<256) {
            return true;
        }

        if (spillToDisk) {
            if (pendingSymbols.size()>=100000) {
                if (false == flushToTempFile(pendingSymbols)) {
                    return false;
                }

                pendingSymbols.clear();
            }
        }

        symbolCount++;

        return pendingSymbols.add(symbol);
    }

    /**
     * Stops at the first failing symbol and returns false; symbols added before it stay in the
     * builder.
     */
    public final boolean addAll(final Vector<Symbol> symbols) {
        if (null == symbols) {
            return false;
        }

        for (Symbol s : symbols) {
            if (false == add(s)) {
                return false;
            }
        }

        return true;
    }
}
