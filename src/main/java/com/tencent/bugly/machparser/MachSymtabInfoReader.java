/*
 * Reads the load commands of one Mach-O image, located through a MachHeader, and records the
 * symbol table position, the __TEXT and __DWARF segments and every section. parseFile opens the
 * file, skips to header.commandOffset and copies the command count, size, width and byte order
 * from the header. readCommand then walks the commands in order: segment commands go to
 * parseSegment, which calls parseSection once per section record, and the symtab command goes to
 * readSymtabInfo. All of them share one BufferedInputStream, so each must consume exactly its
 * record's bytes for the next read to line up. The hasSymtab and hasDebugInfo flags, set along the
 * way, decide whether the parse counts as a success.
 */
package com.tencent.bugly.machparser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * Mach-O文件符号表信息读取类
 */
public class MachSymtabInfoReader {
    /**
     * Mach-O加载指令结构体
     * <br>
     * <pre>
     * struct load_command {
     *       uint32_t    cmd;            type of load command
     *       uint32_t    cmdsize;        total size of command in bytes
     * };
     * </pre>
     * <br>
     */
    class LoadCommand{
        /**
         * Raw cmd and cmdsize words of a load command, widened to long; readCommand builds one
         * only for segment and symtab commands.
         */
        public long cmd         = 0;
        public long cmdSize     = 0;
        /**
         * Bytes taken by the cmd and cmdsize words, which readCommand has already consumed before
         * it decides how to handle the rest of a command.
         */
        private static final long   SIZE       = 8;
        public LoadCommand(){
        }
        public LoadCommand(long cmd, long cmdSize){
            this.cmd     = cmd;
            this.cmdSize = cmdSize;
        }
    }
    /**
     * Mach-O符号表指令结构体
     * <br>
     * <pre>
     * struct symtab_command {
     *       uint32_t    cmd;            LC_SYMTAB
     *       uint32_t    cmdsize;        sizeof(struct symtab_command)
     *       uint32_t    symoff;         symbol table offset
     *       uint32_t    nsyms;          number of symbol table entries
     *       uint32_t    stroff;         string table offset
     *       uint32_t    strsize;        string table size in bytes
     * };
     * </pre>
     * <br>
     */
    public class SymtabCommand {
        /**
         * Copied from the reader by readSymtabInfo, so MachSymtabParser knows the entry width and
         * byte order without the header.
         */
        public boolean is32             = true;
        public boolean isLittleEndian   = true;
        public LoadCommand loadCommand  = null;
        public long symOff              = 0;    //符号表在文件中的偏移
        public long symNum              = 0;    //符号数量
        public long strOff              = 0;    //字符串表在文件中的偏移
        public long strSize             = 0;    //字符串表的大小
        /**
         * Size of the four 4-byte words after cmd and cmdsize that readSymtabInfo reads.
         */
        public static final long SIZE   = 16;
    }
    /**
     * Mach-O二进制段加载指令结构体
     * <br>
     * <pre>
     * struct segment_command_64 { // for 64-bit architectures
     *           uint32_t cmd;
     *           uint32_t cmdsize;
     *           char segname[16];
     *           uint64_t vmaddr;
     *           uint64_t vmsize;
     *           uint64_t fileoff;
     *           uint64_t filesize;
     *           vm_prot_t maxprot;
     *           vm_prot_t initprot;
     *           uint32_t nsects;
     *           uint32_t flags;
     * };
     * </pre>
     * <br>
     */
    public class SegmentCommand{
        public LoadCommand loadCommand      = null;
        /**
         * Raw 16-byte segment name as stored; parseSegment converts it with Util.byteArraytoString
         * to pick out __DWARF or __TEXT.
         */
        public byte[] segmentName           = new byte[16];
        public long vmAddr      = 0;
        public long vmSize      = 0;
        public long fileOff     = 0;
        public long fileSize    = 0;
        public int maxProt      = 0;
        public int initProt     = 0;
        public long sectionNum  = 0;
        public long flags       = 0;
        public static final long NAME_SIZE  = 16;
        public static final long SIZE_32    = 48;
        public static final long SIZE_64    = 64;
    }
    /**
     * Mach-O节结构体
     * <br>
     * <pre>
     * struct section {
     *           char sectname[16];
     *           char segname[16];
     *           uint32_t addr;
     *           uint32_t size;
     *           uint32_t offset;
     *           uint32_t align;
     *           uint32_t reloff;
     *           uint32_t nreloc;
     *           uint32_t flags;
     *           uint32_t reserved1;
     *           uint32_t reserved2;
     * };
     *
     * struct section_64 { // for 64-bit architectures
     *           char sectname[16];
     *           char segname[16];
     *           uint64_t addr;
     *           uint64_t size;
     *           uint32_t offset;
     *           uint32_t align;         alignment as a power of 2
     *           uint32_t reloff;
     *           uint32_t nreloc;
     *           uint32_t flags          section type and attributes
     *           uint32_t reserved1      reserved (for offset or index)
     *           uint32_t reserved2      reserved (for count or sizeof)
     *           uint32_t reserved3      reserved (for 64bit)
     * };
     * </pre>
     * <br>
     */
    public class Section{
        /**
         * Both names are read as raw 16-byte fields; parseSection compares their converted strings
         * against __DWARF and __debug_line.
         */
        public byte[] sectionName           = new byte[16];
        public byte[] segmentName           = new byte[16];
        public long addr                = 0;
        public long size                = 0;
        public long offset              = 0;
        public long align               = 0;
        public long reloff              = 0;
        public long nreloc              = 0;
        public long flags               = 0;
        public long reserved1           = 0;
        public long reserved2           = 0; 
        
        /**
         * isLittleEndian is set as soon as parseSection creates the record, is32 only after the
         * record has been fully read.
         */
        public boolean isLittleEndian   = true; 
        public boolean is32             = true;
        public static final long NAME_SIZE          = 16;
        /**
         * Bytes of a 32-bit section record: two 16-byte names, 4-byte address and size, and seven
         * 4-byte words, so 32 + 8 + 28 = 68.
         */
        public static final long SIZE_32            = 68;
        public static final long SIZE_64            = 76;
        
        @Override
        public String toString(){
            StringBuilder str = new StringBuilder();
            str.append("Section").append("\n");
            str.append(String.format("%s %s\n", "sectname", Util.byteArraytoString(sectionName)));
            str.append(String.format("%s %s\n", "segname", Util.byteArraytoString(segmentName)));
            str.append(String.format("%s 0x%s\n", "addr", Long.toHexString(addr)));
            str.append(String.format("%s 0x%s\n", "size", Long.toHexString(size)));
            str.append(String.format("%s %s\n", "offset", offset));
            str.append(String.format("%s %s\n", "align", align));
            str.append(String.format("%s %s\n", "reloff", reloff));
            str.append(String.format("%s %s\n", "nreloc", nreloc));
            str.append(String.format("%s 0x%s\n", "flags", Long.toHexString(flags)));
            str.append(String.format("%s %s\n", "reserved1", reserved1));
            str.append(String.format("%s %s\n", "reserved2", reserved2));
            return str.toString();
        }
    }
    
    //Mach-O加载指令常量
    /**
     * 在Mach-O加载指令中，用于表示二进制段加载指令的常量
     */
    private static final int SEGMENT_COMMAND     = 0x1;
    /**
     * Load command codes from the Mach-O format: 0x1 is LC_SEGMENT, 0x2 LC_SYMTAB and 0x19
     * LC_SEGMENT_64; readCommand switches on them.
     */
    private static final int SYMTAB_COMMAND      = 0x2;
    private static final int SEGMENT_64_COMMAND  = 0x19;
    
    //Mach-O段、节常量
    private static final String DWARF          = "__DWARF";
    /**
     * Compared with equals against the converted name fields of segments and sections.
     */
    private static final String TEXT           = "__TEXT";
    private static final String DEBUG_LINE     = "__debug_line";
    
    /**
     * Command count and total command size taken from the header; readCommand refuses to run while
     * either is still 0.
     */
    private long machCmdNum = 0;
    private long machCmdSize = 0;
    
    /**
     * Word width and byte order of the image, copied from the header before any command is read
     * and used by every numeric read below.
     */
    public boolean is32                         = true;
    public boolean isLittleEndian               = true;
    /**
     * Receives its loadCommand and offsets from readCommand and readSymtabInfo; until then its
     * offsets stay 0.
     */
    public SymtabCommand symtabCommand          = new SymtabCommand();
    /**
     * Replaced by the parsed command when a segment named __DWARF is read; otherwise the default
     * instance stays.
     */
    private SegmentCommand debugInfoCommand     = new SegmentCommand();
    /**
     * Replaced when a __TEXT segment is read; if none is found the default instance keeps vmAddr
     * 0, which is then what Main prints.
     */
    public SegmentCommand textInfoCommand       = new SegmentCommand();
    
    /**
     * Last section named __debug_line that was read; stays an empty Section if there is none.
     */
    public Section debugLineSection = new Section();
    /**
     * Every section of every segment in load-command order, matching the 1-based section numbering
     * of Mach-O symbols; MachSymtabParser looks sections up by a symbol's section number minus
     * one, so this order must not change.
     */
    public Vector<Section> sectionTable = new Vector<Section>();
    
    /**
     * Set by readSymtabInfo and parseSection; nothing in this class sets them back to false.
     */
    private boolean hasSymtab = false;
    private boolean hasDebugInfo = false;
    
    //判断是否有符号表和调试信息
    private boolean hasEnoughInfo(){
        // The non-short-circuit & on two booleans gives the same result as &&: true only when a
        // symtab command was read and at least one section was __debug_line or belonged to
        // __DWARF.
        return hasSymtab & hasDebugInfo;
    }
    
    /**
     * Copies the counts, byte order and word width from the header; a null header leaves every
     * field unchanged.
     */
    private void getInfoFromHeader(MachHeader header)
    {
        if(header == null)
            return ;
        
        machCmdNum = header.cmdNum;
        machCmdSize = header.cmdSize;
        isLittleEndian = header.isLittleEndian;
        is32 = header.is32;
    }
    
    /**
     * 通过Mach头部解析Mach指令，存储符号表信息
     * @param fileReader    Mach文件
     * @param header        头部解析类
     * @return  boolean     返回是否成功读取
     */
    private boolean readCommand(BufferedInputStream fileReader, MachHeader header){
        // Needs getInfoFromHeader to have run and the stream to sit at the first load command; a
        // zero command count or size fails at once.
        if(null == fileReader || 0 == machCmdNum || 0 == machCmdSize)
            return false;
        
        long count  = 0;
        long cmd    = 0;
        long cmdSize= 0;
        byte[] intBuffer    = new byte[4];
        
        try {
            // One iteration per load command; each branch must leave the stream at the start of
            // the next command.
            for(count = 0; count < machCmdNum; ++count){
                //解析指令号
                fileReader.read(intBuffer);
                // Each command begins with the cmd and cmdsize words, read here before the switch
                // picks a handler.
                cmd = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
                
                //解析指令长度
                fileReader.read(intBuffer);
                cmdSize = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
                
                switch((int)cmd){
                case SEGMENT_COMMAND:
                case SEGMENT_64_COMMAND:
                    // No skip follows: the stream advances only by what parseSegment and its
                    // parseSection calls read, so the next command starts where the last section
                    // record ended.
                    if(!parseSegment(fileReader, header))
                        return false;
                    // Set after parseSegment, so it lands on the new command when the segment was
                    // __DWARF and on the previously held command otherwise.
                    debugInfoCommand.loadCommand = new LoadCommand(cmd, cmdSize);
                    break;
                case SYMTAB_COMMAND:
                    // loadCommand must be set before readSymtabInfo, which fails when it is null.
                    symtabCommand.loadCommand = new LoadCommand(cmd, cmdSize);
                    if(!readSymtabInfo(fileReader, header))
                        return false;
                    break;
                default:
                    // The 8 bytes of cmd and cmdsize are already read, so only the remainder is
                    // skipped; a command with cmdsize 24 skips 16 bytes.
                    Util.skipBufferedInputStream(fileReader, cmdSize - LoadCommand.SIZE);
                    break;
                }
            }//for
        } catch (Exception e) {
            System.err.println("[MachCommand]\u6307\u4ee4\u89e3\u6790\u5931\u8d25\uff01");
            e.printStackTrace();
            return false;
        }
        
        // Even when every command parsed without error, the result is false unless both a symbol
        // table and debug sections were found.
        return hasEnoughInfo();
    }
    
    
    /**
     * 读取Mach-O文件中的符号表信息
     * @param fileReader    Mach文件
     * @param header        头部解析类
     * @return  boolean     返回是否成功读取
     */
    private boolean readSymtabInfo(BufferedInputStream fileReader, MachHeader header){
        // Called right after the cmd and cmdsize words, so the next four words are symoff, nsyms,
        // stroff and strsize in that order.
        if(null == fileReader || null == symtabCommand.loadCommand)
            return false;
        
        try {
            // Copied so MachSymtabParser can read entries and strings with the same width and byte
            // order.
            symtabCommand.is32 = is32;
            symtabCommand.isLittleEndian = isLittleEndian;
            
            byte[] intBuffer    = new byte[4];
            
            //读取符号表相对于Mach-O的偏移
            fileReader.read(intBuffer);
            symtabCommand.symOff                    = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            // header.offset is added so symOff counts from the start of the file, where
            // MachSymtabParser's fresh stream begins; symoff 0x2000 with header.offset 0x4000
            // becomes 0x6000.
            symtabCommand.symOff                    += header.offset;
            
            //读取符号数量
            fileReader.read(intBuffer);
            symtabCommand.symNum                    = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            
            //读取字符串表相对于Mach-O的偏移
            fileReader.read(intBuffer);
            symtabCommand.strOff                    = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            // Same adjustment as symOff, turning the string table offset into a position in the
            // whole file.
            symtabCommand.strOff                    += header.offset;
            
            //读取字符串表的大小
            fileReader.read(intBuffer);
            symtabCommand.strSize                   = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            
            // Reached only after all four words were read; this is one half of the hasEnoughInfo
            // test.
            hasSymtab = true;
        } catch (Exception e) {
            System.err.println("[MachCommand]\u7b26\u53f7\u8868\u6307\u4ee4\u89e3\u6790\u5931\u8d25\uff01");
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * 解析指定文件段的信息
     */
    private boolean parseSegment(BufferedInputStream fileReader,
            MachHeader header) {

        if(null == fileReader)
            return false;
        
        try {
            byte[] intBuffer     = new byte[4];
            byte[] longBuffer    = new byte[8];
            // A fresh command per segment; it replaces debugInfoCommand or textInfoCommand only
            // after all its sections have parsed.
            SegmentCommand command = new SegmentCommand();
        
            //读取段名
            fileReader.read(command.segmentName);
            String segmentName = Util.byteArraytoString(command.segmentName);
            
            //读取段起始虚拟地址、大小及文件偏移
            if(is32){
                // 32-bit segments store address, size, file offset and file size as 4-byte words
                // and 64-bit ones as 8-byte words, so this step advances 16 or 32 bytes.
                fileReader.read(intBuffer);
                // The 0xFFFFFFFFL mask keeps only the low 32 bits, so an address such as
                // 0x80000000 stays a non-negative long.
                command.vmAddr   = Util.byteArrayToInt(intBuffer, isLittleEndian) & 0xFFFFFFFFL;
                fileReader.read(intBuffer);
                command.vmSize   = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
                fileReader.read(intBuffer);
                command.fileOff  = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
                fileReader.read(intBuffer);
                command.fileSize = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            }
            else{
                fileReader.read(longBuffer);
                command.vmAddr   = Util.byteArrayToLong(longBuffer, isLittleEndian);
                fileReader.read(longBuffer);
                command.vmSize   = Util.byteArrayToLong(longBuffer, isLittleEndian);
                fileReader.read(longBuffer);
                command.fileOff  = Util.byteArrayToLong(longBuffer, isLittleEndian);
                fileReader.read(longBuffer);
                command.fileSize = Util.byteArrayToLong(longBuffer, isLittleEndian);
            }
            
            //读取剩下的数据
            fileReader.read(intBuffer);
            // maxprot, initprot, nsects and flags are 4-byte words for both widths.
            command.maxProt  = Util.byteArrayToInt(intBuffer, isLittleEndian);
            fileReader.read(intBuffer);
            command.initProt = Util.byteArrayToInt(intBuffer, isLittleEndian);
            fileReader.read(intBuffer);
            command.sectionNum = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            fileReader.read(intBuffer);
            command.flags    = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            
            
            //读取section数据
            for(int count = 0; count < command.sectionNum; ++count){
                // Section records follow the segment fields directly inside the command, so they
                // are read in sequence; one failing record fails the segment and, through
                // readCommand, the whole parse.
                if(!parseSection(fileReader, header))
                    return false;
            }
            
            // Only __DWARF and __TEXT segments are kept; other segments still add their sections
            // to sectionTable.
            if(segmentName.equals(DWARF)){
                debugInfoCommand = command;
            }
            else if(segmentName.equals(TEXT)){
                textInfoCommand = command;
            }
            
        } catch (Exception e) {
            System.err.println("[MachCommand]\u6bb5\u6307\u4ee4\u89e3\u6790\u5931\u8d25\uff01");
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads one section record from the stream and appends it to sectionTable, setting
     * hasDebugInfo for a section in __DWARF or one named __debug_line.
     */
    private boolean parseSection(BufferedInputStream fileReader,
            MachHeader header) {
        if(null == fileReader)
            return false;
        
        try {
            byte[] intBuffer     = new byte[4];
            byte[] longBuffer    = new byte[8];
            Section section = new Section();
            section.isLittleEndian = isLittleEndian;
            
            //读取节名
            fileReader.read(section.sectionName);
            String sectionName = Util.byteArraytoString(section.sectionName);
            
            //读取段名
            fileReader.read(section.segmentName);
            String segmentName = Util.byteArraytoString(section.segmentName);
            
            // Any section inside the __DWARF segment counts as debug information, even without a
            // __debug_line section.
            if(segmentName.equals(DWARF))
                hasDebugInfo = true;
            
            //读取节起始地址和大小
            if(is32){
                fileReader.read(intBuffer);
                section.addr   = Util.byteArrayToInt(intBuffer, isLittleEndian) & 0xFFFFFFFFL;
                fileReader.read(intBuffer);
                section.size   = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            }
            else{
                fileReader.read(longBuffer);
                section.addr   = Util.byteArrayToLong(longBuffer, isLittleEndian);
                fileReader.read(longBuffer);
                section.size   = Util.byteArrayToLong(longBuffer, isLittleEndian);
            }
            
            //读取剩下的数据
            fileReader.read(intBuffer);
            section.offset  = Util.byteArrayToLong(intBuffer, isLittleEndian) & ~0L;
            // As with the symtab offsets, the section's file offset is shifted by header.offset to
            // count from the start of the file.
            section.offset  += header.offset;
            fileReader.read(intBuffer);
            section.align  = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            fileReader.read(intBuffer);
            section.reloff  = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            fileReader.read(intBuffer);
            section.nreloc  = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            fileReader.read(intBuffer);
            section.flags    = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            fileReader.read(intBuffer);
            section.reserved1    = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            fileReader.read(intBuffer);
            section.reserved2    = Util.byteArrayToInt(intBuffer, isLittleEndian) & ~0L;
            //64位节多出reserved3字段
            if(!is32){
                // The 64-bit record has one more reserved word, read and discarded so the stream
                // stays aligned with the next record.
                fileReader.read(intBuffer);
            }
            
            // If several sections are named __debug_line, the last one read wins.
            if(sectionName.equals(DEBUG_LINE)){
                hasDebugInfo = true;
                debugLineSection = section;
            }
            
            section.is32 = is32;
            // Appended in read order, which keeps each index equal to the 1-based Mach-O section
            // number minus one.
            sectionTable.add(section);
            
        } catch (Exception e) {
            System.err.println("[MachCommand]\u6bb5\u6307\u4ee4\u89e3\u6790\u5931\u8d25\uff01");
            e.printStackTrace();
            return false;
        }
        
        return true;
    }

    /**
     * 通过Mach头部读取Mach-O文件的指令信息
     * @param fileName      文件名
     * @param header        头部解析类
     * @return      boolean 返回是否成功读取
     */
    public boolean parseFile(String fileName, MachHeader header){
        // A null argument fails without opening the file.
        if(null == fileName || null == header)
            return false;
        
        try {
            BufferedInputStream fileReader = new BufferedInputStream(
                    new FileInputStream(fileName));
            // Skips straight to the load commands at header.commandOffset, counted from the start
            // of the file.
            Util.skipBufferedInputStream(fileReader, header.commandOffset);
            // Must run before readCommand, which checks machCmdNum and machCmdSize.
            this.getInfoFromHeader(header);
            
            // False covers both read errors and an image that lacks a symbol table or debug
            // sections.
            if(!readCommand(fileReader, header)){
                System.out.println("[MachCommand]\u6307\u4ee4\u89e3\u6790\u9519\u8bef\uff1a\u8be5Mach-O\u6587\u4ef6\u4e0d\u5177\u6709\u7b26\u53f7\u8868\u6216\u8c03\u8bd5\u4fe1\u606f\uff01");
                return false;
            }
            
            fileReader.close();
        } catch (Exception e) {
            System.err.println("[MachCommand]\u5934\u90e8\u89e3\u6790\u5931\u8d25\uff01");
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
}
