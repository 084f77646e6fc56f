/*
 * Reads the start of a Mach-O file, which is either a fat container listing one slice per
 * architecture or a single thin image, and builds one MachParser per architecture keyed by a name
 * from archName. parse checks the path and calls parseFile, which fills only each parser's header.
 * Full parsing waits until getParser is asked for a named architecture and runs that parser's
 * parse. getParser also drops the sub-parsers of the previously chosen parser, so earlier choices
 * keep only their result fields.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public final class MachFatParser 
{
    /**
     * MachHeader compares its little-endian read of the magic against both values of each width's
     * pair, so either byte order is accepted for 32-bit and 64-bit images.
     */
    final static long MAGIC_NUMBER_LE_32BIT = 0xCEFAEDFE;
    final static long MAGIC_NUMBER_BE_32BIT = 0xFEEDFACE;
    
    final static long MAGIC_NUMBER_LE_64BIT = 0xCFFAEDFE;
    final static long MAGIC_NUMBER_BE_64BIT = 0xFEEDFACF;
    
    /**
     * Compared with the first word of the file read big-endian in parseFile.
     */
    final static long MAGIC_NUMBER_FAT_ARCH = 0xCAFEBABE;
    
    public String filePath = null;

    // Fat Arch的头部信息
    public long archCount = 0;
    /**
     * Width and byte order of the last slice header parsed, not of any chosen architecture.
     */
    public boolean is32Bit = true;
    public boolean littleEndian = false;
    
    // 指定Arch符号表的信息
    public boolean hasDebugInfo = false;
    /**
     * Parser last handed out by getParser; its sub-parsers are released on the next lookup of a
     * known architecture.
     */
    private MachParser currentParser = null;
    /**
     * Keys are archName results; a second slice with the same name replaces the first in the map,
     * while archNames lists the name twice.
     */
    public HashMap<String, MachParser> parsersByArch = new HashMap<String, MachParser>();
    public Vector<String> archNames = new Vector<String>();
    
    /**
     * 构造函数.
     */
    public MachFatParser() {}
    
    /**
     * 解析指定文件.
     * @param path 文件路径
     * @return 是否解析成功
     */
    public boolean parse(String path)
    {
        if (!BinaryUtil.isReadableFile(path)) return false;
        this.filePath = path;
        
        // Only headers are read here; sections, symbols and lines wait for getParser.
        if (!this.parseFile(path)) return false;
        
        return true;
    }

    /**
     * 加载指定架构.
     * @param arch CPU架构名
     * @return 该架构的解析器，失败时为null
     */
    public MachParser getParser(String arch)
    {
        // Lowercased so lookups ignore case; every name archName produces is already lowercase.
        arch = arch.toLowerCase();
        MachParser parser = this.parsersByArch.get(arch);
        if (null == parser)
        {
            System.out.printf("[MachParser]获取Mach-O文件信息失败：输入的CPU架构(%s)不正确！\n", arch);
            // With an empty map only the error line is printed.
            if (this.parsersByArch.keySet().size() == 0) return parser;
            
            // Lists up to size() names with their index, stopping early if the iterator runs out.
            Iterator<String> it = this.parsersByArch.keySet().iterator();
            for (int i = 0; i < this.parsersByArch.size(); i ++)
            {
                if (0 == i) 
                {
                    System.out.println("[MachParser]文件中包含以下CPU架构:");
                }
                
                if (it.hasNext())
                {
                    System.out.printf("	[%d] %s\n", i, it.next());
                }
                else
                {
                    break;
                }
            }
            return parser;
        }
        // The previous parser loses its sub-parsers but keeps its sections, symbols and
        // symtabEntries.
        if (null != this.currentParser)
        {
            this.currentParser.commandParser = null;
            this.currentParser.lineParser = null;
            this.currentParser.symtabParser = null;
        }
        // Assigned before parse, so a parser that then fails still becomes current and is cleared
        // on the next switch.
        this.currentParser = parser;
        // Runs the full parse on every call, including a repeated request for the same
        // architecture.
        if (!parser.parse()) return null;
        
        // Mirrors the chosen parser's flag, which turns true once its file type passes the check.
        this.hasDebugInfo = parser.hasDebugInfo;
        
        return parser;
    }

    /**
     * 该方法只负责解析Mach-O文件的Fat Header.
     * @param path 目标文件路径.
     * @return 是否解析成功.
     */
    private boolean parseFile(String path)
    {
        if (!BinaryUtil.isReadableFile(path)) return false;
        
        // 读取头
        try
        {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
            byte[] buffer = new byte[4];

            // magic
            in.read(buffer);
            // Decoded big-endian, so the fat magic reads as 0xCAFEBABE and its byte-swapped form
            // as 0xBEBAFECA.
            int magic = BinaryUtil.readInt(buffer, false);
            
            boolean fatLittleEndian;
            switch (magic)
            {
            // 字节序相反的Fat头
            case 0xBEBAFECA:
                {
                    fatLittleEndian = false;
                    break;
                }
            case (int)MAGIC_NUMBER_FAT_ARCH:
                {
                    fatLittleEndian = true;
                    break;
                }
            default:
                {
                    // 单arch
                    MachParser parser = new MachParser();
                    parser.filePath = path;
                    parser.header.littleEndian = true;
                    parser.header.parse(path);
                    String arch = archName(parser.header.cpuType, parser.header.cpuSubtype);
                    this.littleEndian = parser.header.littleEndian;
                    this.is32Bit = parser.header.is32Bit;
                    this.parsersByArch.put(arch, parser);
                    this.archNames.add(arch);
                    System.out.println("Arch: " + arch);
                    System.out.println(parser.header.toString()); 
                    in.close();
                    return true;
                }
            }

            // arch count
            in.read(buffer);
            // Fat header fields, this count included, are read with readInt(..., false) in both
            // fat cases.
            this.archCount = (long)BinaryUtil.readInt(buffer, false) & 0xFFFFFFFF;

            // fat arch header
            for (int i = 0; i < this.archCount; i ++)
            {
                // Each fat table entry is five 4-byte words (20 bytes): cpu type, subtype, slice
                // offset, slice size and alignment, read in order so the stream stays on the next
                // entry.
                MachParser parser = new MachParser();
                parser.filePath = path;
                parser.header.littleEndian = fatLittleEndian;
                
                // cpu type
                in.read(buffer);
                parser.header.cpuType = (long)BinaryUtil.readInt(buffer, false) & 0xFFFFFFFF;

                // cpu subtype
                in.read(buffer);
                parser.header.cpuSubtype = (long)BinaryUtil.readInt(buffer, false) & 0xFFFFFFFF;

                // offset
                in.read(buffer);
                // The slice offset is where MachHeader.parse starts and what later section and
                // symbol-table offsets are shifted by.
                parser.header.offset = (long)BinaryUtil.readInt(buffer, false) & 0xFFFFFFFF;

                // slice size
                in.read(buffer);
                parser.header.sliceSize = (long)BinaryUtil.readInt(buffer, false) & 0xFFFFFFFF;

                // align bits
                in.read(buffer);
                parser.header.align = (long)BinaryUtil.readInt(buffer, false) & 0xFFFFFFFF;

                // The key comes from the fat entry's cpu fields; header.parse then rereads type
                // and subtype from the slice header itself.
                String arch = archName(parser.header.cpuType, parser.header.cpuSubtype);
                // Opens the file again at the slice offset, so this stream keeps its place in the
                // fat table.
                parser.header.parse(path);
                this.is32Bit = parser.header.is32Bit;
                this.littleEndian = parser.header.littleEndian;
                

                this.parsersByArch.put(arch, parser);
                this.archNames.add(arch);

                System.out.println("Arch: " + arch);
                System.out.println(parser.header.toString());
            }

            in.close();
        }
        catch (Exception e)
        {
            System.err.println("[MachParser]文件解析错误!");
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * 16777223 is 0x01000007 and 16777228 is 0x0100000C, i.e. types 7 and 12 with bit 24 set.
     * Unlisted ARM subtypes get a name built from the low bytes, e.g. type 12 subtype 10 gives
     * arm_12_10 and type 16777228 subtype 2 gives arm64_12_2. Any other type gives undef_arch.
     */
    public static String archName(long cpuType, long cpuSubtype)
    {
        if (7 == cpuType) return "x86";
        if (16777223 == cpuType) return "x86_64";
        if (12 == cpuType)
        {
            if (6 == cpuSubtype)
            {
                return "armv6";
            }
            else if (9 == cpuSubtype)
            {
                return "armv7";
            }
            else if (11 == cpuSubtype)
            {
                return "armv7s";
            }
            else
            {
                return new StringBuilder().append("arm_").append(cpuType&0xFF).append("_").append(cpuSubtype&0xFF).toString();
            }
        }
        if (16777228 == cpuType)
        {
            if (0 == cpuSubtype)
            {
                return "arm64";
            }
            else if (1 == cpuSubtype)
            {
                return "arm64v8";
            }
            else
            {
                return new StringBuilder().append("arm64_").append(cpuType&0xFF).append("_").append(cpuSubtype&0xFF).toString();
            }
        }
        return "undef_arch";
    }
}
