/*
 * Writes a symbol table held by a SymbolTableBuilder to a text file beside the source file.
 * fromInfo copies the fields of a SymtabInfo. writeFile builds the output name from directory,
 * architecture, module and either the SHA-1 or the UUID, writes a key/value header through
 * SymtabHeader, and streams every symbol from the builder's next, shifting each address by the
 * base address. Only the types "ELF" and "Mach-O" are handled; for any other type, or when name
 * parts are missing, no file is written and fromInfo returns null.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;
import com.tencent.bugly.symtabtool.common.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public final class SymtabFile {

    // 源文件路径
    private String sourcePath = null;
    // 文件所在目录
    private String directory = null;
    // 文件名
    private String fileName = null;
    // So名称
    private String moduleName = null;
    // 架构
    private String arch = null;
    // UUID
    private String uuid = null;
    // SHA1
    private String sha1 = null;
    // So版本信息
    private String soVersion = null;
    // 类型
    private String type = null;
    // 位数（32/64）
    private String bitness = null;
    // 工具版本
    private String toolVersion = null;
    // 符号表头
    private SymtabHeader header = null;

    private SymtabFile() {
    }

    /**
     * fileName stays null when a check breaks out of its block, which the null test after the
     * branches turns into a false result.
     */
    private boolean writeFile(final SymbolTableBuilder symtab, long base) {
        // 根据情况确定文件名
        if ("ELF" == type) {
            // Format: %file_path%buglySymbol&%arch%&%module%&%sha1%.symbol
            do {
                // Example: directory "/out/", arch "arm64", module "libx.so" and sha1 "abc" give
                // "/out/", the fixed prefix, "&arm64&", the encoded module, then "&abc.symbol".
                if (null == directory) {
                    break;
                }
                else if ((null == arch) || (null == moduleName)) {
                    break;
                }

                fileName = "";
                fileName += directory;
                fileName += "buglySymbol";
                fileName += "&";
                fileName += arch;
                fileName += "&";
                fileName += Utils.urlEncodeString(moduleName);
                fileName += "&";
                fileName += sha1;
                fileName += ".symbol";
            }
            while (false);
        }
        else if ("Mach-O" == type) {
            // Format: %file_path%buglySymbol&%module%&%arch%&%uuid%.symbol
            do {
                // Mach-O names put the encoded module before arch and end with the UUID instead of
                // a SHA-1; directory, arch, module and uuid must all be set.
                if (null == directory) {
                    break;
                }
                else if ((null == arch) || (null == moduleName) || (null == uuid)) {
                    break;
                }

                fileName = "";
                fileName += directory;
                fileName += "buglySymbol";
                fileName += "&";
                fileName += Utils.urlEncodeString(moduleName);
                fileName += "&";
                fileName += arch;
                fileName += "&";
                fileName += uuid;
                fileName += ".symbol";
            }
            while (false);
        }
        else {
            Logger.error("SymtabFile: Type of the file is unknown!");

            return false;
        }

        if (null == fileName) {
            Logger.error("SymtabFile: The info to construct name of the symtab file is not enough!");

            return false;
        }

        Logger.info("Begin to create symtab file: %s", fileName);

        // 创建符号表文件
        File file = new File(fileName);
        BufferedWriter writer = FileHelper.openFileWriter(file);

        if (null == writer) {
            Logger.error("SymtabFile: Failed to open symtab file!");

            return false;
        }

        // 输出符号表
        try {
            // 文件头
            header = new SymtabHeader();

            // Header lines come out in insertion order, so the order of these addEntry calls is
            // the file's header layout.
            header.addEntry("File", sourcePath);
            String format = type + "/" + bitness;
            header.addEntry("Format", format);
            header.addEntry("Arch", arch);
            // The count is read before next is first called; if the builder has not merged yet,
            // this is the number add accepted, not the number written after deduplication.
            header.addEntry("Symbols", Long.toString(symtab.getSymbolCount()));
            header.addEntry("Tool Version", toolVersion);

            // 版本号直接写死
            header.addEntry("File Version", "1.4");

            // ELF headers carry SO Version only when it is known, and always a SHA-1 line; Mach-O
            // headers carry the UUID instead.
            if ("ELF" == type) {
                if (null != soVersion) {
                    header.addEntry("SO Version", soVersion);
                }

                header.addEntry("SHA-1", sha1);
            }
            else if ("Mach-O" == type) {
                header.addEntry("UUID", uuid);
            }

            header.addEntry("Built Time", Utils.getDateTime());

            // A null value renders as just "Symbol table:", a marker line before the symbol
            // records.
            header.addEntry("Symbol table", null);

            String headContent = header.toString();

            // toString gives null when any entry has a null key.
            if (null == headContent) {
                Logger.error("SymtabFile: Failed to construct header of symtab file!");

                return false;
            }

            writer.write(headContent);

            // 符号表
            while (true) {
                // next merges on first use if needed and returns null at the end, which ends the
                // loop.
                Symbol symbol = symtab.next();

                if (null == symbol) {
                    break;
                }

                // ELF addresses are raised by the base and others lowered: a Mach-O symbol at
                // 0x100001000 with base 0x100000000 is written at 0x1000, and its end moves by the
                // same amount.
                if (type.equals("ELF")) {
                    symbol.setAddress(symbol.getAddress()+base);
                    symbol.setEnd(symbol.getEnd()+base);
                }
                else {
                    symbol.setAddress(symbol.getAddress()-base);
                    symbol.setEnd(symbol.getEnd()-base);
                }

                if ("Mach-O" == type) {
                    String name = symbol.getName();

                    if (null != name) {
                        // 只保留最后一个 "/" 之后的部分
                        int pos = name.lastIndexOf("/");

                        // Only a slash after the first character trims the name, so "a/b/c"
                        // becomes "c" while "/c" is kept.
                        if (pos>0) {
                            symbol.setName(name.substring(pos+1));
                        }
                    }
                }

                writer.write(symbol.toString());
            }
        }
        catch (IOException ex) {
            Logger.logError(ex);

            return false;
        }
        finally {
            // Closes the writer whether the header and symbol writes succeed or fail.
            FileHelper.closeFile(writer);
        }

        Logger.info("Successfully created symtab file!");

        return true;
    }

    /**
     * Builds the object and writes the file in one step; a returned object has its fileName set,
     * because a failed write returns null.
     */
    public static SymtabFile fromInfo(SymtabInfo info) {
        SymtabFile file = new SymtabFile();

        file.type = info.getType();

        long bitness = info.getBitness();

        // Only 32 and 64 are formatted; the suffix below then yields strings such as "64-Bit" for
        // the Format header line.
        if (32 == bitness) {
            file.bitness = Long.toString(bitness);
        }
        else if (64 == bitness) {
            file.bitness = Long.toString(bitness);
        }
        else {
            Logger.error("SymtabFile: The file-format is not acceptable!");
        }

        file.bitness += "-Bit";
        file.arch = info.getArch();
        file.sourcePath = info.getFilePath();

        // The output goes into the source file's parent directory plus a separator, for example
        // "/a/lib.so" gives "/a/" on a Unix-like system.
        String fileDir = new File(file.sourcePath).getParent();

        file.directory = fileDir+File.separator;

        file.moduleName = info.getModule();
        file.sha1 = info.getSha1();
        file.soVersion = info.getSoVersion();
        file.uuid = info.getUuid();
        file.toolVersion = info.getToolVersion();

        if (false == file.writeFile(info.getSymtab(), info.getBaseAddress())) {
            return null;
        }

        return file;
    }

    public final String getFileName() {
        return fileName;
    }
}
