/*
 * Reads the fixed header of one Mach-O image that starts offset bytes into a file: 0 for a thin
 * file, or the slice offset from a fat table. parse checks the magic to pick the 32- or 64-bit
 * layout and reads the six following words with the byte order already held in littleEndian. It
 * then computes commandsOffset, where MachCommandParser starts reading load commands. Callers set
 * offset and littleEndian before calling parse.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

/**
 * Mach-O 文件头部.
 */
public final class MachHeader 
{
    /**
     * True only after the magic check in parse passed.
     */
    public boolean valid = false;
    public boolean is32Bit = true;
    public boolean littleEndian = true;
    /**
     * Start of this image in the file, set by the fat parser before parse and added to section and
     * symbol-table offsets by MachCommandParser.
     */
    public long offset = 0;
    /**
     * Copied from the fat table entry; parse neither reads nor uses them.
     */
    public long sliceSize = 0;
    public long align = 0;

    public int   magic = 0;
    public long  cpuType = 0;
    public long  cpuSubtype = 0;
    public String archName = null;
    public long  fileType = 0;
    public long  ncmds = 0;
    public long  sizeOfCmds = 0;
    public long  flags = 0;
    public long  reserved = 0;
    
    /**
     * File position of the first load command: offset + 28 for 32-bit images, offset + 32 for
     * 64-bit.
     */
    public long  commandsOffset = 0;

    /**
     * 解析Mach-O文件的Header，需要初始化Offset.
     * @param path 文件路径
     * @return 是否解析成功
     */
    public boolean parse(String path) 
    {
        if (path == null) return false;

        try
        {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
            // Positions the stream at the start of this image.
            BinaryUtil.skipBytes(in, this.offset);

            byte[] buffer4 = new byte[4];

            // magic
            in.read(buffer4);
            // Sets only is32Bit; littleEndian stays as the caller set it.
            this.magic = BinaryUtil.readInt(buffer4, true);
            boolean valid = true;
            switch (this.magic) {
            case (int)MachFatParser.MAGIC_NUMBER_LE_32BIT:
            case (int)MachFatParser.MAGIC_NUMBER_BE_32BIT:
                this.is32Bit = true;
                break;
            case (int)MachFatParser.MAGIC_NUMBER_LE_64BIT:
            case (int)MachFatParser.MAGIC_NUMBER_BE_64BIT:
                this.is32Bit = false;
                break;
            default:
                valid = false;
                break;
            }
            // An unknown magic leaves valid false and the other fields untouched.
            if (false == valid) 
            {
                this.valid = false;
                return false;
            }
            this.valid = true;
            // 28 bytes = magic plus six 4-byte words; 64-bit headers add the reserved word below.
            this.commandsOffset = this.offset + 28;

            // cputype
            in.read(buffer4);
            this.cpuType = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

            // cpusubtype
            in.read(buffer4);
            this.cpuSubtype = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
            // Recomputed here because the slice header's cpu fields replace those copied from the
            // fat table.
            this.archName = MachFatParser.archName(this.cpuType, this.cpuSubtype);

            // filetype
            in.read(buffer4);
            this.fileType = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

            // ncmds
            in.read(buffer4);
            this.ncmds = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

            // sizeofcmds
            in.read(buffer4);
            this.sizeOfCmds = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

            // flags
            in.read(buffer4);
            this.flags = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;

            // reserved
            if (false == this.is32Bit) 
            {
                in.read(buffer4);
                this.reserved = (long)BinaryUtil.readInt(buffer4, this.littleEndian) & 0xFFFFFFFF;
                // Example: a 64-bit slice at offset 4096 gives commandsOffset 4096 + 28 + 4 =
                // 4128.
                this.commandsOffset += 4;
            }
            in.close();
        }
        catch (Exception e)
        {
            System.err.println("[MachHeader]头部解析失败!");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String toString() 
    {
        StringBuilder str = new StringBuilder();
        str.append("Mach header");
        str.append("\n");
        // Column names for the single value line below; the caps column is always printed as N/A.
        str.append("	magic cputype cpusubtype caps filetype ncmds sizeofcmds flags");
        str.append("\n");
        str.append(String.format("0x%s %s %s %s %s %s %s 0x%s", 
                Integer.toHexString(this.magic),
                this.cpuType,
                this.cpuSubtype,
                "N/A",
                this.fileType,
                this.ncmds, 
                this.sizeOfCmds, 
                Long.toHexString(this.flags)));
        return str.toString();
    }
}
