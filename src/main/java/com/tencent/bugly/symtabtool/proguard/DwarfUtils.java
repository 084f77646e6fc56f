/*
 * Static helpers for DWARF LEB128 numbers read through a BinaryFileReader, a null check, and
 * extractSymtab, which packages symbol files. extractSymtab works in two passes: it first parses
 * each configured SO as ELF and writes its symbol file, keeping the written paths, and only then
 * opens the zip and copies those files in, so an SO that failed never reaches the zip.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.android.SymtabConfig;
import com.tencent.bugly.symtabtool.android.SymtabToolAndroid;
import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DwarfUtils {

    /**
     * Throws IllegalArgumentException naming the argument, e.g. "path may not be null".
     */
    public static void notNull(Object obj, String name) {
        if (null == obj) {
            throw new IllegalArgumentException(name + " may not be null");
        }
    }

    /**
     * Each byte adds its low 7 bits above the ones already read, and a set high bit means another
     * byte follows; for example 0xE5 0x8E 0x26 gives 0x65 + (0x0E << 7) + (0x26 << 14) = 624485.
     * Bytes past the tenth are still consumed, so the reader ends after the number, but they add
     * nothing.
     */
    public static long readUleb128(BinaryFileReader reader) throws IOException {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = reader.readByte();
            if (shift < 64) {
                value |= (long)(b & 0x7F) << shift;
            }
            shift += 7;
        } while (0 != (b & 0x80));
        return value;
    }

    public static long readSleb128(BinaryFileReader reader) throws IOException {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = reader.readByte();
            if (shift < 64) {
                value |= (long)(b & 0x7F) << shift;
            }
            shift += 7;
        } while (0 != (b & 0x80));
        // The sign comes from bit 0x40 of the last byte and fills every bit from shift upward; for
        // the single byte 0x7F, 127 gains -128 and gives -1.
        if ((shift < 64) && (0 != (b & 0x40))) {
            value |= -(1L << shift);
        }
        return value;
    }

    /**
     * Writes one .symbol file beside each SO and puts them all into one zip: the -o zip, a zip in
     * the -o folder, or else a zip in the input folder. An SO that fails is logged and skipped.
     *
     * @return the zip's absolute path, or null when no SO gave a symbol file or the zip failed
     */
    public static String extractSymtab(SymtabConfig config) {
        if (config.getSoFiles().isEmpty()) {
            Logger.error("No SO file to extract the symbol table from.");
            return null;
        }
        // entry name to .symbol path; one entry per name
        Map<String, String> symbolFiles = new TreeMap<String, String>();
        for (File so : config.getSoFiles()) {
            String path = so.getAbsolutePath();
            ElfFile elf = ElfFile.parse(path);
            if (null == elf) {
                Logger.error("Failed to extract the symbol table of %s", path);
                continue;
            }
            SymtabInfo info = new SymtabInfo();
            info.setFilePath(path);
            info.setType("ELF");
            info.setBitness(elf.getElfClass());
            info.setArch(elf.getArch());
            info.setModule(config.getFileBaseName(path));
            info.setSha1(elf.getUuid());
            info.setSoVersion(elf.getBuglyVersion());
            info.setSymtab(elf.getSymbolTable());
            info.setBaseAddress(config.getOffset());
            info.setToolVersion(SymtabToolAndroid.SYMTAB_TOOL_VERSION);
            SymtabFile symtabFile = SymtabFile.fromInfo(info);
            // Closed straight after the symbol file is built, so it is released even when writing
            // failed.
            elf.getSymbolTable().close();
            if (null == symtabFile) {
                Logger.error("Failed to write the symbol file of %s", path);
                continue;
            }
            // Keyed by file name in a TreeMap, so zip entries come out sorted by name and a second
            // SO that yields the same name is dropped.
            symbolFiles.putIfAbsent(new File(symtabFile.getFileName()).getName(), symtabFile.getFileName());
        }
        if (symbolFiles.isEmpty()) {
            return null;
        }

        // A single symbol file names the zip after itself; two or more share a fixed name.
        String zipName = (1 == symbolFiles.size())
                ? config.getFileBaseName(symbolFiles.keySet().iterator().next()) + ".zip" : "buglySymbol.zip";
        // A null output path uses the input folder, an existing folder gets the zip name appended,
        // and any other path is taken as the zip file itself.
        String out = config.getOutputPath();
        if (null == out) {
            // The input folder and the name are joined as plain strings with no separator added.
            out = config.getInputDir() + zipName;
        } else if (new File(out).isDirectory()) {
            out = config.appendToOutputPath(zipName);
        }
        try (OutputStream stream = new FileOutputStream(out); ZipOutputStream zip = new ZipOutputStream(stream)) {
            for (Map.Entry<String, String> entry : symbolFiles.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                // Each entry gets the whole content of its symbol file; try-with-resources closes
                // the zip stream before the file stream.
                Files.copy(Paths.get(entry.getValue()), zip);
                zip.closeEntry();
            }
        }
        catch (IOException e) {
            Logger.logError(e);
            return null;
        }
        String zipPath = new File(out).getAbsolutePath();
        Logger.info("Symbol table zip: %s", zipPath);
        return zipPath;
    }
}
