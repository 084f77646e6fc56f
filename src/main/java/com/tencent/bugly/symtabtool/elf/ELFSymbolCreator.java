/*
 * Turns an ELF shared object into a zipped symbol file. process parses the file with ElfParser,
 * records its bit width and hands the parsed tables to createElfSymbolZip. That method has
 * createSymbolTmpFile merge the function table with the line-info table into text records in a
 * temporary file next to the output zip. It then writes one zip entry: a header carrying the
 * record count, followed by the temporary file's bytes. fileFormat must be set by process before
 * the header is built, and the temporary path is fixed in the constructor.
 */
package com.tencent.bugly.symtabtool.elf;

import com.tencent.bugly.elfparser.ElfParser;
import com.tencent.bugly.elfparser.section.debugline.ElfDebugLineInfoEntry;
import com.tencent.bugly.elfparser.section.symtab.ElfSymtabEntry;
import com.tencent.bugly.symtabtool.proguard.Logger;
import com.tencent.bugly.symtabtool.proguard.LineRecord;
import com.tencent.bugly.symtabtool.proguard.SymbolHeader;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ELFSymbolCreator {

    private static final String VERSION = "2.0.0";
    private static final long FILE_MAX_LENGTH = Integer.MAX_VALUE;
    private static final String TMP_FILE_SUFFIX = ".tmp";

    private String soFilePath = null;
    private String outZipPath = null;
    private String symbolName = null;
    private String tmpFilePath = null;

    private String fileType = null;
    private String fileFormat = null;

    private static final String FILE_FORMAT_32 = "32-Bit";
    private static final String FILE_FORMAT_64 = "64-Bit";
    private static final String FILE_FORMAT_ELF = "ELF";
    private static final String FILE_FORMAT_MACH = "Mach-O";
    private static final String FILE_TYPE_MACH = "dSYM";


    /**
     * Only derives paths and writes nothing to disk. For the symbol name
     * buglySymbol&x86&libfoo.symbol and the output /out/a.zip, the temporary file is
     * /out/buglySymbol&x86&libfoo.tmp.
     */
    public ELFSymbolCreator(String soFilePath, String outZipPath, String symbolName) {

        this.soFilePath = soFilePath;
        this.outZipPath = outZipPath;
        this.symbolName = symbolName;

        File outZip = new File(outZipPath);
        File tmpFile = new File(outZip.getParent(), symbolName.replace(".symbol", TMP_FILE_SUFFIX));
        tmpFilePath = tmpFile.getAbsolutePath();
    }


    /**
     * Returns how many records were written, or -1 if anything thrown stops the work. Each table
     * is read once from front to back with its own index, so the merge only holds when both are in
     * ascending address order. A record's length field receives the end address of its range, not
     * a size, and the record waits in preSe until the next range start is known.
     */
    private long createSymbolTmpFile(ElfParser elfInfo, boolean supportPreBuglyq) {

        Logger.info("start to create symbol file...");

        long symtabEntryNum = 0;
        File tmpFile = new File(tmpFilePath);
        // create tmp file

        BufferedWriter bwr = null;

        try {
            bwr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "utf-8"));

            int dliIndex = 0;
            ElfSymtabEntry func = null;
            ElfSymtabEntry preFunc = null;
            LineRecord se = null;
            LineRecord preSe = null;

            ElfDebugLineInfoEntry.ElfLineInfoEntry lie = elfInfo.lineInfoTable.isEmpty() ? null :
                    elfInfo.lineInfoTable.get(dliIndex);

            // Once line entries run out, the remaining functions are written without line info.
            for (int i = 0; i < elfInfo.functionTable.size(); ++i) {

                func = elfInfo.functionTable.get(i);

                // A function that starts before the end of the last matched function is skipped,
                // so overlapping symbols add no second set of records for the same addresses.
                if (preFunc != null && func.startAddress < preFunc.endAddress) {
                    continue;
                }

                // The function ends before the current line entry, or no entry is left, so it has
                // no line info. It is written as a function-only entry. Any pending line entry is
                // closed first at the previous function's end.
                if (lie == null || func.endAddress <= lie.startAddress) {
                    if (func.symbolSize == 0) {
                        // skip zero-size symbols
                        continue;
                    } else {
                        // preSe is non-null only after some function went through line matching,
                        // so preFunc is set here.
                        if (preSe != null) {
                            preSe.length = preFunc.endAddress;
                            bwr.write(preSe.format(supportPreBuglyq));
                            symtabEntryNum++;
                        }
                        preSe = null;

                        se = new LineRecord();
                        se.address = func.startAddress;
                        // As with line records, length holds the end address: a function spanning
                        // 0x100 to 0x180 gets address 0x100 and length 0x180.
                        se.length = func.endAddress;
                        se.symbol = func.symbolName;
                        bwr.write(se.format(supportPreBuglyq));
                        symtabEntryNum++;
                    }

                    continue;
                }

                // Consumes every line entry below this function's end. Trace for a function
                // spanning 0x100 to 0x200, with entries at 0x100 and 0x140 and the next at 0x200:
                // the first entry becomes pending. The second closes it as 0x100..0x140 and
                // becomes pending itself. 0x200 ends the loop with that record still open.
                while (lie != null && lie.startAddress < func.endAddress) {

                    if (preSe != null && lie.startAddress == preSe.address) {
                        // duplicate to preSe
                    } else if (lie.startAddress >= func.startAddress) {

                        se = new LineRecord();
                        se.address = lie.startAddress;
                        se.sourceFile = lie.pathName;
                        se.lineStart = lie.lineNumber;
                        se.lineEnd = lie.endLineNumber;
                        se.symbol = func.symbolName;

                        if (preSe != null) {
                            preSe.length = se.address;
                            bwr.write(preSe.format(supportPreBuglyq));
                            symtabEntryNum++;
                        }

                        preSe = se;

                    } else {
                        if (preSe != null) {
                            preSe.length = preFunc.endAddress;
                            bwr.write(preSe.format(supportPreBuglyq));
                            symtabEntryNum++;
                        }

                        preSe = null;
                    }

                    // Becomes null after the last entry, which ends this loop.
                    lie = (++dliIndex) < elfInfo.lineInfoTable.size() ?
                            elfInfo.lineInfoTable.get(dliIndex) : null;
                }


                // Only functions that went through line matching become preFunc. The overlap test
                // and the end addresses above both refer to that function.
                preFunc = func;
            }

            // The last pending entry ends with the last function that went through line matching.
            // If the function table is empty, preSe stays null and preFunc is never dereferenced.
            if (preSe != null) {
                preSe.length = preFunc.endAddress;
                bwr.write(preSe.format(supportPreBuglyq));
                symtabEntryNum++;
            }

            Logger.info("symbol count:%d", symtabEntryNum);
        } catch (Throwable t) {
            Logger.error("create symbol table fail!");
            t.printStackTrace();
            symtabEntryNum = -1;
        } finally {
            // close file
            if (bwr != null) {
                try {
                    bwr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return symtabEntryNum;
    }


    /**
     * The header's symbols count is filled only after the temporary file is counted, so the header
     * can precede the symbol lines in the entry. Returns false if counting or zipping fails.
     */
    private boolean createElfSymbolZip(ElfParser elfInfo, boolean supportPreBuglyq) {

        // appId, appVersion and arch are fixed to "unknown". symbols is overwritten with the real
        // count once the temporary file exists.
        SymbolHeader symtabFileHeader = new SymbolHeader();
        symtabFileHeader.file = soFilePath;
        symtabFileHeader.format = fileFormat;
        symtabFileHeader.appId = "unknown";
        symtabFileHeader.appVersion = "unknown";
        symtabFileHeader.arch = "unknown";
        symtabFileHeader.symbols = "0";

        long symbolCount = createSymbolTmpFile(elfInfo, supportPreBuglyq);
        elfInfo = null;
        if (symbolCount < 0) {
            return false;
        }

        Logger.info("create symbol tmp success");

        symtabFileHeader.symbols = String.valueOf(symbolCount);

        File tmpFile = new File(tmpFilePath);
        BufferedInputStream bis = null;
        ZipOutputStream zos = null;

        try {

            bis = new BufferedInputStream(new FileInputStream(tmpFile));

            // FileOutputStream replaces any existing file at outZipPath. The zip holds exactly one
            // entry, named after the symbol.
            zos = new ZipOutputStream(new FileOutputStream(outZipPath));
            ZipEntry ze = new ZipEntry(symbolName);

            zos.putNextEntry(ze);

            // The header bytes go in first, so the count precedes the records. Both parts are
            // UTF-8, the encoding the temporary file was written in.
            zos.write(symtabFileHeader.getString(supportPreBuglyq).getBytes("utf-8"));

            int n;
            byte[] buffer = new byte[2048];
            while ((n = bis.read(buffer)) != -1) {
                zos.write(buffer, 0, n);
            }
            zos.closeEntry();

            // The temporary file is removed only after its bytes are in the entry. If delete
            // fails, it is queued for removal when the JVM exits.
            if (tmpFile != null && tmpFile.exists() && tmpFile.canWrite()) {
                if (!tmpFile.delete()) {
                    tmpFile.deleteOnExit();
                }
            }

            Logger.info("create symbol zip success %s", outZipPath);

        } catch (Throwable thr) {
            Logger.error("symbol file create fail!");
            thr.printStackTrace();
            return false;
        } finally {
            // Closing zos writes the zip's central directory, so the archive is complete only
            // after this close.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }


    /**
     * Returns false without writing anything when parsing fails or the file is not ELF. Otherwise
     * it returns the zipping result.
     */
    public boolean process(boolean supportPreBuglyq) {
        Logger.info("start to analytic elf file %s", soFilePath);

        ElfParser elfInfo = new ElfParser();

        if (!elfInfo.parseFile(soFilePath) || !elfInfo.isElf) {
            Logger.error("not a elf file %s", soFilePath);
            return false;
        }

        this.fileType = elfInfo.elfHeader.fileTypeString;
        // The result has the form ELF/ plus the width, for example ELF/32-Bit when is32 is set.
        this.fileFormat = "ELF/";
        if (elfInfo.is32) {
            this.fileFormat += FILE_FORMAT_32;
        } else {
            this.fileFormat += FILE_FORMAT_64;
        }

        return createElfSymbolZip(elfInfo, supportPreBuglyq);
    }
}
