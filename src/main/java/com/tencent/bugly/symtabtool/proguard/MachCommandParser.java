/*
 * Walks the load commands of one Mach-O image, starting where its header ends. It keeps the
 * symbol-table command, the __TEXT and __DWARF segments, each section read and the __debug_line
 * section for later stages. parse positions a file stream at the header's commandsOffset and
 * copies the count, size, byte order and width from the header. parseCommands then reads each
 * 8-byte command prefix, sends segment commands to parseSegment (which calls parseSection once per
 * section) and symbol-table commands to parseSymtab, and skips any other command. All readers
 * share one stream and the instance flags, so each must consume exactly its structure's bytes for
 * the next read to land on the following command.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * Mach-O 文件指令加载器.
 * 
 */
public final class MachCommandParser 
{
    // 指令解析属性定义
    final class LoadCommand
    {
        /**
         * Command type and total command size from the 8-byte prefix; the size includes those 8
         * bytes, which is why unknown commands are skipped by cmdSize-8.
         */
        public long cmd = 0;      // uint32_t / uint32_t
        public long cmdSize = 0;
        
        public LoadCommand (long cmd, long cmdSize)
        {
            this.cmd = cmd;
            this.cmdSize = cmdSize;
        }
    }
    
    /**
     * Symbol-table location filled by parseSymtab: symoff and stroff are file positions with the
     * slice offset already added, nsyms is a count and strsize a byte length.
     */
    public final class SymtabCommand
    {
        public boolean is32Bit = true;
        public boolean littleEndian = true;
        
        public LoadCommand cmd = null;
        public long symoff  = 0;
        public long nsyms = 0;
        public long stroff = 0;
        public long strsize = 0;
    }
    
    /**
     * Fields of one segment command; fileoff is kept as read and, unlike section and symbol-table
     * offsets, is not shifted by the slice offset.
     */
    public final class SegmentCommand 
    {
        public LoadCommand cmd = null;
        public byte[] segname = new byte[16];  // char[16]
        public long vmaddr = 0;
        public int  maxprot = 0;
        public long vmsize = 0;
        public int initprot = 0;
        public long fileoff = 0;
        public long filesize = 0;
        public long nsects = 0;
        public long flags = 0;
    }
    
    /**
     * One section header as read by parseSection: 68 bytes in 32-bit files (16+16 name bytes,
     * 4-byte addr and size, seven 4-byte words) and 80 in 64-bit ones (8-byte addr and size plus
     * one trailing 4-byte word that is read and dropped).
     */
    public final class Section
    {
        public byte[] sectname = new byte[16];     // char[16] name(16) / char[16] __text
        public byte[] segname = new byte[16];      // char[16] name(16) / char[16] __TEXT
        public long addr = 0;      // uintXX_t
        public long size = 0;      // uintXX_t / uint32_t
        public long offset = 0;    // uint32_t / uint32_t
        public long align = 0;     // uint32_t / uint32_t
        public long reloff = 0;    // uint32_t / uint32_t
        public long nreloc = 0;    // uint32_t / uint32_t
        public long flags = 0;     // uint32_t / uint32_t
        public long reserved1 = 0; // uint32_t / uint32_t
        public long reserved2 = 0; // uint32_t / uint32_t

        /**
         * Stamped from the enclosing parser's settings when the section is read.
         */
        public boolean littleEndian = true;
        public boolean is32Bit = true;
        
        /**
         * One field per line; addr, size and flags are printed in hex with a 0x prefix, the rest
         * in decimal.
         */
        public String toString() 
        {
            StringBuilder str = new StringBuilder();
            str.append("Section");
            str.append("\n");
            str.append(String.format("%s %s\n",   "sectname",  BinaryUtil.bytesToString(this.sectname)));
            str.append(String.format("%s %s\n",   "segname",   BinaryUtil.bytesToString(this.segname)));
            str.append(String.format("%s 0x%s\n", "addr",  Long.toHexString(this.addr)));
            str.append(String.format("%s 0x%s\n", "size",  Long.toHexString(this.size)));
            str.append(String.format("%s %s\n",   "offset",  this.offset));
            str.append(String.format("%s %s\n",   "align",   this.align));
            str.append(String.format("%s %s\n",   "reloff",  this.reloff));
            str.append(String.format("%s %s\n",   "nreloc",  this.nreloc));
            str.append(String.format("%s 0x%s\n", "flags", Long.toHexString(this.flags)));
            str.append(String.format("%s %s\n",   "reserved1",  this.reserved1));
            str.append(String.format("%s %s\n",   "reserved2",  this.reserved2));
            return str.toString();
        }
    }
    
    /**
     * Copied from the header by parse; parseCommands returns false at once when either is zero.
     */
    private long commandCount = 0;
    private long commandsSize = 0;
    /**
     * Byte order and width for every field read here, copied from the header in parse; is32Bit
     * picks 4- or 8-byte address fields in segments and sections.
     */
    public boolean is32Bit = true;
    public boolean littleEndian = true;
    
    /**
     * Each result starts as an empty object, so one whose command or section never appears keeps
     * zero defaults rather than null.
     */
    public SymtabCommand symtabCommand = new SymtabCommand();
    private SegmentCommand dwarfSegment = new SegmentCommand();
    public SegmentCommand textSegment = new SegmentCommand();
    public Section debugLineSection = new Section();
    /**
     * Every section of every segment in file order; parse does not clear it.
     */
    public Vector<Section> sections = new Vector<Section>();
    
    /**
     * Set by parseSymtab and parseSection; parseCommands returns both combined.
     */
    private boolean hasSymtab = false;
    private boolean hasDebugLine = false;
    
    /**
     * 解析指定的Mach-O文件的指令集.
     * @param in 已定位到指令起始处的输入流
     * @param header 文件头部
     * @return 是否同时具有符号表和调试信息
     */
    private boolean parseCommands(BufferedInputStream in, MachHeader header)
    {
        if (in == null) return false;
        // Zero commands or zero command bytes leave nothing to scan and are reported like a
        // missing symbol table.
        if (0 == this.commandCount) return false;
        if (0 == this.commandsSize) return false;
        
        try
        {
            // Reused for the two prefix words of every command.
            byte[] buffer4 = new byte[4];
            
            // Each pass must leave the stream on the next command: known commands are consumed
            // field by field by their parsers, others are skipped whole.
            for (int i = 0; i < this.commandCount; i ++)
            {
                // cmd
                in.read(buffer4);
                // Prefix words are decoded in the file's byte order taken from the header.
                long cmd = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
                
                // cmdsize
                in.read(buffer4);
                long cmdSize = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
                
                // Example: cmd 2 with cmdSize 24 goes to parseSymtab, which reads the remaining 16
                // bytes; an unrecognised cmd with cmdSize 40 skips 32 bytes.
                switch ((int) cmd) 
                {
                    case 1:  // LC_SEGMENT
                    case 25: // LC_SEGMENT_64
                        {
                            if (!parseSegment(in, header)) return false;
                            // Runs after parseSegment, so if this segment was __DWARF it has just
                            // replaced dwarfSegment and gets the prefix; otherwise the prefix
                            // lands on whatever object dwarfSegment holds.
                            this.dwarfSegment.cmd = new LoadCommand(cmd, cmdSize);
                            break;
                        }
                    case 2:  // LC_SYMTAB
                        {
                            // Must be set first, because parseSymtab returns false while
                            // symtabCommand.cmd is null.
                            this.symtabCommand.cmd = new LoadCommand(cmd, cmdSize);
                            if (!parseSymtab(in, header)) return false;
                            break;
                        }
                    default:
                        {
                            // The 8 prefix bytes were already read, so only the rest of the
                            // command is skipped.
                            BinaryUtil.skipBytes(in, cmdSize-8);
                            break;
                        }
                }
            }
            // Non-short-circuit AND: needs both a symbol table and either a __DWARF-segment
            // section or one named __debug_line.
            return (this.hasSymtab & this.hasDebugLine);
        }
        catch (Exception e)
        {
            // Any exception while reading ends the scan with false.
            System.err.println("[MachCommand]指令解析失败！");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Symtab Command.
     * @param in 输入流
     * @param header 文件头部
     * @return 是否解析成功
     */
    private boolean parseSymtab(BufferedInputStream in, MachHeader header)
    {
        if (in == null) return false;
        // Guards the order in parseCommands, which attaches the prefix before calling here.
        if (this.symtabCommand.cmd == null) return false;
        
        try
        {
            // The command carries byte order and width along with its offsets.
            this.symtabCommand.is32Bit = this.is32Bit;
            this.symtabCommand.littleEndian = this.littleEndian;
            byte[] buffer4 = new byte[4];
            
            // sym offset
            in.read(buffer4);
            this.symtabCommand.symoff = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            // Offsets in the command are relative to the image start; adding header.offset makes
            // them file positions, e.g. symoff 0x1000 in a slice at 0x4000 becomes 0x5000.
            this.symtabCommand.symoff += header.offset;
            
            // nsyms
            in.read(buffer4);
            this.symtabCommand.nsyms = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            
            // stroff
            in.read(buffer4);
            this.symtabCommand.stroff = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            // Same slice adjustment as symoff; strsize is a length and is left alone.
            this.symtabCommand.stroff += header.offset;
            // strsize
            in.read(buffer4);
            this.symtabCommand.strsize = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

            // Set only after all four fields were read without an exception.
            this.hasSymtab = true;
        }
        catch (Exception e)
        {
            System.err.println("[MachCommand]符号表指令解析失败！");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Segment Command.
     * @param in 输入流
     * @param header 文件头部
     * @return 是否解析成功
     */
    private boolean parseSegment(BufferedInputStream in, MachHeader header)
    {
        if (in == null) return false;
        
        try
        {
            byte[] buffer4 = new byte[4];
            byte[] buffer8 = new byte[8];
            
            // A fresh object per command; it replaces a stored segment only if its name matches
            // below.
            SegmentCommand segment = new SegmentCommand();
            
            // seg name: __DWARF, __TEXT
            in.read(segment.segname);
            // Decoded from the fixed 16-byte field and compared to __DWARF and __TEXT at the end.
            String segName = BinaryUtil.bytesToString(segment.segname);
            
            // 32-bit segment commands use 4-byte address, size and offset fields (56 bytes with
            // the prefix); 64-bit ones use 8-byte fields (72 bytes).
            if (this.is32Bit) 
            {
                // vm addr
                in.read(buffer4);
                segment.vmaddr = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
                
                // vm size
                in.read(buffer4);
                segment.vmsize = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

                // offset
                in.read(buffer4);
                segment.fileoff = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

                // size
                in.read(buffer4);
                segment.filesize = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            }
            else 
            {
                // vm addr
                in.read(buffer8);
                // 64-bit fields are read whole with readLong in the file's byte order.
                segment.vmaddr = BinaryUtil.readLong(buffer8, this.littleEndian);
                
                // vm size
                in.read(buffer8);
                segment.vmsize = BinaryUtil.readLong(buffer8, this.littleEndian);

                // offset
                in.read(buffer8);
                segment.fileoff = BinaryUtil.readLong(buffer8, this.littleEndian);

                // size
                in.read(buffer8);
                segment.filesize = BinaryUtil.readLong(buffer8, this.littleEndian);
            }

            // max protection
            in.read(buffer4);
            // Protections are kept as signed ints.
            segment.maxprot = BinaryUtil.readInt(buffer4, this.littleEndian);
            
            // init protection
            in.read(buffer4);
            segment.initprot  = BinaryUtil.readInt(buffer4, this.littleEndian);

            // nsects
            in.read(buffer4);
            segment.nsects = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            
            // flags
            in.read(buffer4);
            segment.flags  = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

            // Section headers follow the segment fields inside the same command, so they must all
            // be read before the next command; with nsects 0 nothing is read.
            for (int i = 0; i < segment.nsects; i++) 
            {
                // One failed section aborts the segment and, through parseCommands, the whole
                // scan.
                if (!parseSection(in, header)) return false;
            }

            // Segments with other names still contribute their sections but are then dropped.
            if (segName.equals("__DWARF")) 
            {
                this.dwarfSegment = segment;
            }
            else if (segName.equals("__TEXT"))
            {
                this.textSegment = segment;
            }
        }
        catch (Exception e)
        {
            System.err.println("[MachCommand]段指令解析失败！");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Section Command.
     * @param in 输入流
     * @param header 文件头部
     * @return 是否解析成功
     */
    private boolean parseSection(BufferedInputStream in, MachHeader header)
    {
        if (in == null) return false;
        
        try
        {
            byte[] buffer4 = new byte[4];
            byte[] buffer8 = new byte[8];
            
            Section section = new Section();
            // Byte order is stamped here; is32Bit is stamped just before the section is stored.
            section.littleEndian = this.littleEndian;
            
            // sect name
            in.read(section.sectname);
            String sectName = BinaryUtil.bytesToString(section.sectname);
            
            // seg name
            in.read(section.segname);
            String segName = BinaryUtil.bytesToString(section.segname);
            // Any section in the __DWARF segment counts as debug data, even when it is not
            // __debug_line.
            if (segName.equals("__DWARF"))
            {
                this.hasDebugLine = true;
            }

            // addr / size
            if (this.is32Bit) 
            {
                // 32-bit sections use 4-byte addr and size, 64-bit ones 8-byte; the words after
                // them are 4 bytes in both layouts.
                in.read(buffer4);
                section.addr = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
                in.read(buffer4);
                section.size = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            }
            else 
            {
                in.read(buffer8);
                section.addr = BinaryUtil.readLong(buffer8, this.littleEndian);
                in.read(buffer8);
                section.size = BinaryUtil.readLong(buffer8, this.littleEndian);
            }

            // offset
            in.read(buffer4);
            section.offset = BinaryUtil.readLong(buffer4, this.littleEndian) & 0xFFFFFFFF;
            // Converted to a file position by adding the slice offset, as with the symbol-table
            // offsets.
            section.offset += header.offset;
            
            // align
            in.read(buffer4);
            section.align = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            
            // reloff
            in.read(buffer4);
            section.reloff = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

            // nreloc
            in.read(buffer4);
            section.nreloc = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

            // flags
            in.read(buffer4);
            section.flags = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            
            // reserved
            in.read(buffer4);
            section.reserved1 = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            in.read(buffer4);
            section.reserved2 = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF; 
            // 64-bit section headers carry one more 4-byte word after reserved2; reading it keeps
            // the stream on the next section.
            if (!this.is32Bit) 
            {
                in.read(buffer4);
            }

            // With several sections of this name, the last one read is kept.
            if (sectName.equals("__debug_line"))
            {
                this.hasDebugLine = true;
                this.debugLineSection = section;
            }
            
            section.is32Bit = this.is32Bit;
            // Each section read is kept, whatever its segment or name.
            this.sections.add(section);
        }
        catch (Exception e)
        {
            System.err.println("[MachCommand]段指令解析失败！");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * parse
     */
    public final boolean parse(String path, MachHeader header)
    {
        // header must already be parsed, since commandsOffset, ncmds, sizeOfCmds and the byte
        // order come from it.
        if (path == null) return false;
        if (header == null) return false;
        
        try
        {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
            // commandsOffset already includes the slice offset, so skipping from the file start
            // reaches the first load command for thin files and fat slices alike.
            BinaryUtil.skipBytes(in, header.commandsOffset);
            
            if (header != null)
            {
                this.commandCount = header.ncmds;
                this.commandsSize = header.sizeOfCmds;
                this.littleEndian = header.littleEndian;
                this.is32Bit = header.is32Bit;
            }
            
            // False here covers read errors as well as files lacking a symbol table or debug data,
            // though the message names only the latter.
            if (!parseCommands(in, header)) 
            {
                System.out.println("[MachCommand]指令解析错误：该Mach-O文件不具有符号表或调试信息！");
                return false;
            }
            
            in.close();
        }
        catch (Exception e)
        {
            System.err.println("[MachCommand]头部解析失败！");
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
