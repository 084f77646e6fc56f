/*
 * Base for version-specific parsers of one DWARF line-number unit. It holds the unit header
 * fields, the directory and file name tables, the line state-machine registers and the rows
 * produced from them. Shared helpers read fixed-size and LEB128 values from a BufferedInputStream
 * while counting down restLength, fill the two tables, classify opcodes against opcodeBase, and
 * turn register values into LineInfoEntry rows through addToLineInfoTable. Both tables get a "."
 * placeholder at index 0, so the 1-based DWARF indexes kept in rows and file entries can be used
 * as positions directly.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class DebugLineInfoEntry {
    protected final String PREFIX = "\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 Debug Line Info \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
    //保存字节数组变量
    protected byte[] shortByteArray = new byte[2];
    protected byte[] intByteArray = new byte[4];
    protected byte[] longByteArray = new byte[8];
    //64位格式的 unit_length 标识
    public final static int IDENTIFICATION_OF_64BIT = 0xffffffff;
    //掩码常量
    protected static final long FIX_LEB128 = 0x7fL;
    protected static final long FIX_UBYTE = 0xffL;
    protected static final long FIX_USHORT = 0xffffL;
    protected static final long FIX_UINT = 0xffffffffL;
    /**
     * Bytes left in the unit's line program. initRestLength sets it, and each readXFromFile helper
     * lowers it by the size it reads, so a parser can loop until it reaches zero.
     */
    protected long restLength = 0;
    //行号信息块的信息
    public boolean is32Bit = true;
    public int unitLengthByteNumber = 0;
    public Vector<LineInfoEntry> lineInfoTable = new Vector<LineInfoEntry>();
    public long unitLength = 0;
    public short version = 2;
    public long headerLength = 0;
    public int minInstructionLength = 0;
    public int maxInstructionLength = 0;
    public int defaultIsStmt = 0;
    public byte lineBase = 0;
    public int lineRange = 0;
    public int opcodeBase = 0;
    public byte[] standardOpcodeLengths=null;
    public Vector<StringBuffer> dirTable = new Vector<StringBuffer>();
    public Vector<FileNameEntry> fileNameTable = new Vector<FileNameEntry>();
    //状态机的寄存器
    protected long address = 0;
    //文件索引默认为1
    protected long fileIndex = 1;
    protected long line = 1;
    protected long column = 0;
    protected long opIndex = 0;
    protected boolean isStmt = false;
    protected boolean basicBlock = false;
    protected boolean endSequence = false;
    protected boolean prologueEnd = false;
    protected boolean epilogue_begin = false;
    protected long isa = 0;
    protected long discriminator = 0;
    //不同版本的 line-entry 的不同 opcode 可能要用到的一些类似于常量的信息
    protected static enum OpcodeType{SPECIAL_OPCODE, STANDARD_OPCODE, EXTENDED_OPCODE};
    //分类 OpcodeType
    protected class StandardOpcode{
        final public static byte DW_LNS_copy = 0x01;
        final public static byte DW_LNS_advance_pc = 0x02;
        final public static byte DW_LNS_advance_line = 0x03;
        final public static byte DW_LNS_set_file = 0x04;
        final public static byte DW_LNS_set_column = 0x05;
        final public static byte DW_LNS_negate_stmt = 0x06;
        final public static byte DW_LNS_set_basic_block = 0x07;
        final public static byte DW_LNS_const_add_pc = 0x08;
        final public static byte DW_LNS_fixed_advance_pc = 0x09;
        final public static byte DW_LNS_set_prologue_end = 0x0a;
        final public static byte DW_LNS_set_epilogue_begin = 0x0b;
        final public static byte DW_LNS_set_isa = 0x0c;
    }

    //分类 OpcodeType
    protected class ExtendedOpcode{
        public final static byte DW_LNE_end_sequence = 0x01;
        public final static byte DW_LNE_set_address = 0x02;
        public final static byte DW_LNE_define_file = 0x03;
        public final static byte DW_LNE_set_discriminator = 0x04;
        public final static byte DW_LNE_lo_user = (byte) 0x80;
        public final static byte DW_LNE_hi_user = (byte) 0xff;
    }

    /**
     * Reads the unit that starts at beginOffset in the file. Afterwards DebugLineInfo uses
     * unitLength and unitLengthByteNumber to find the next unit and copies lineInfoTable into its
     * merged table.
     */
    public abstract boolean parseFile(String elfFileName,long beginOffset);

    public abstract void printDirTable();

    public abstract void printFileNameTable();

    /**
     * Puts the state machine back to its start values. fileIndex and line start at 1 because DWARF
     * file and line numbers are 1-based.
     */
    protected void initRegisters(){
        address = 0;
        fileIndex = 1;
        line = 1;
        column = 0;
        opIndex = 0;
        isStmt = false;
        basicBlock = false;
        endSequence = false;
        prologueEnd = false;
        epilogue_begin = false;
        isa = 0;
        discriminator = 0;
    }

    protected void initRestLength(){
        // Subtracts the fields that sit between the length field and the program. Example:
        // unitLength 100 and headerLength 30 in 32-bit form leave 100-30-2-4 = 64 program bytes.
        restLength = unitLength - headerLength;
        //版本号占两个字节
        restLength -= 2;
        //减去 header_length 字段所占的字节数
        if(is32Bit){
            restLength -= 4;
        }else{
            restLength -= 8;
        }
    }

    protected void addToLineInfoTable(){
        //修正地址
        long fixAddr = address + 1;
        //与上一条地址相同时只更新结束行号
        if(!lineInfoTable.isEmpty()&&fixAddr==lineInfoTable.lastElement().startAddress){
            lineInfoTable.lastElement().endLineNumber=line;
        }else{
            LineInfoEntry lie=new LineInfoEntry(fileIndex, line, fixAddr);
            lineInfoTable.add(lie);
        }
    }

    public abstract void printHeader();

    public void printLineInfoTable(){
        // index starts at -1 so the first row always prints its path header; after that the header
        // is printed again only when the file index changes from the previous row.
        long index = -1;
        for(int i = 0; i < lineInfoTable.size(); i++){
            if(lineInfoTable.elementAt(i).indexOfFileNameTable != index){
                lineInfoTable.elementAt(i).printPathName();
                index = lineInfoTable.elementAt(i).indexOfFileNameTable;
            }
            lineInfoTable.elementAt(i).printLineInfo();
        }
    }

    public class LineInfoEntry{
        public String pathName = "";
        public String fileName = "";
        public long indexOfFileNameTable = 0;
        public long lineNumber = 0;
        public long endLineNumber = 0;
        public long startAddress = 0;
        /**
         * File and path names are resolved here, so fileNameTable and dirTable must already hold
         * the given indexes; an index that is out of range makes Vector throw
         * ArrayIndexOutOfBoundsException. With directory index 0 the path becomes "./" plus the
         * file name.
         */
        public LineInfoEntry(long index, long line, long address){
            indexOfFileNameTable = index;
            fileName = fileNameTable.elementAt((int)indexOfFileNameTable).fileName.toString();
            pathName = dirTable.get((int)fileNameTable.elementAt((int)indexOfFileNameTable).indexOfDirTable) + "/" + fileName;
            lineNumber = line;
            startAddress = address;
        }

        public String getString(){
            StringBuilder sb = new StringBuilder();
            sb.append(Long.toHexString(startAddress));
            sb.append("\t");
            sb.append(fileName);
            sb.append(":");
            // endLineNumber 0 means the row was never merged. Otherwise the smaller line comes
            // first, so lineNumber 7 with endLineNumber 5 prints "5-7".
            if(0 == endLineNumber){
                sb.append(lineNumber);
            }else if(endLineNumber == lineNumber){
                sb.append(lineNumber);
            }else if(endLineNumber > lineNumber){
                sb.append(lineNumber);
                sb.append("-");
                sb.append(endLineNumber);
            }else{
                sb.append(endLineNumber);
                sb.append("-");
                sb.append(lineNumber);
            }
            sb.append("\n");
            return sb.toString();
        }

        public void printLineInfo(){
            // Prints one fixed-width row: file name in 50 columns, start line in 15, then the
            // address as 8 hex digits.
            System.out.printf("%-50s%-15d0x%08x\n", fileName, lineNumber, startAddress);
        }

        public void printPathName(){
            System.out.println("");
            System.out.println(pathName);
            System.out.printf("%-46s%-17s%8s\n", "File Name", "Line Number", "Start Address");
        }
    }

    protected class FileNameEntry{
        public StringBuffer fileName = new StringBuffer();
        public long indexOfDirTable = 0;
        public long lastModTime = 0;
        public long fileLength = 0;
        public FileNameEntry(){
        }
        public FileNameEntry(StringBuffer name){
            fileName = name;
        }
        public FileNameEntry(BufferedInputStream dis){
            parseFile(dis);
        }
        public boolean parseFile(BufferedInputStream dis){
            boolean ret = false;
            try{
                // Each byte becomes one char without any charset decoding, up to the terminating
                // zero; the three ULEB128 fields are read after it.
                char c = (char) (readByteFromFile(dis) & 0xFF);
                while(c != 0){
                    fileName.append(c);
                    c = (char) (readByteFromFile(dis) & 0xFF);
                }
                indexOfDirTable = new ULEB128(dis).result;
                lastModTime = new ULEB128(dis).result;
                fileLength = new ULEB128(dis).result;
                ret = true;
            }catch(Exception e){
                System.out.println("文件名信息解析错误，请检查！");
                e.printStackTrace();
            }
            return ret;
        }
    }

    // ULEB128 ：无符号变长整数，每个字节低7位为数据，最高位表示后面还有字节
    //ULEB128 解析
    protected class ULEB128{
        /**
         * result only holds correct values while the total shift stays below 64; more groups shift
         * bits out of the long.
         */
        public long result = 0;
        public int byteNumber = 1;
        public ULEB128(BufferedInputStream dis){
            parseFile(dis);
        }
        public boolean parseFile(BufferedInputStream dis){
            boolean ret = false;
            if(dis == null){
                return ret;
            }
            try{
                long shift = 0;
                byte b;
                do{
                    b = readByteFromFile(dis);
                    byteNumber ++;
                    // Each byte adds its low 7 bits at the next 7-bit position. For example, E5 8E
                    // 26 gives 0x65 + (0x0E<<7) + (0x26<<14) = 624485.
                    result = result + ((b & FIX_LEB128) << shift);
                    shift = shift + 7;
                }while((b & 0x80) != 0);
                ret = true;
            }catch(Exception e){
                System.out.println("ULEB128解析错误，请检查！");
                e.printStackTrace();
            }
            return ret;
        }
    }

    // SLEB128 ：有符号变长整数，读取方式与 ULEB128 类似，
    //最后一个字节的第6位为符号位，为1时需做符号扩展
    //SLEB128 解析
    protected class SLEB128{
        public long result = 0;
        public int byteNumber = 1;
        public SLEB128(BufferedInputStream dis){
            parseFile(dis);
        }
        public boolean parseFile(BufferedInputStream dis){
            boolean ret = false;
            if(dis == null){
                return ret;
            }
            try{
                long shift = 0;
                byte b;
                boolean negative = false;
                do{
                    b = readByteFromFile(dis);
                    byteNumber ++;
                    result = result + ((b & FIX_LEB128) << shift);
                    shift = shift + 7;
                    // negative is overwritten on every byte, so only bit 0x40 of the last byte sets
                    // the sign. For example, the single byte 0x7f gives 127 - 128 = -1.
                    negative = (b & 0x40) != 0;
                }while((b & 0x80) != 0);
                if(negative){
                    // Sign extension subtracts 2 to the power of the bits read. Example: 0x80 0x7f
                    // gives 0x7f<<7 = 16256 with shift 14, so 16256 - 16384 = -128.
                    result = result + -(1L << shift);
                }
                ret = true;
            }catch(Exception e){
                System.out.println("SLEB128解析错误，请检查！");
                e.printStackTrace();
            }
            return ret;
        }
    }

    //通过 byte 判断操作类型
    protected OpcodeType getOpcodeType(byte b ){
        // opcode is a signed byte, so values 0x80 to 0xff are negative and fall into the special
        // case. With opcodeBase 13, 0x0c is standard and 0x0d is special.
        if(b == 0){
            return OpcodeType.EXTENDED_OPCODE;
        }else if(b > 0 && b < opcodeBase){
            return OpcodeType.STANDARD_OPCODE;
        }else{
            return OpcodeType.SPECIAL_OPCODE;
        }
    }

    protected byte readByteFromFile(BufferedInputStream dis){
        byte ret = 0;
        // restLength is lowered before the read, so it counts down even when the stream is at its
        // end or throws; in those cases the method returns 0.
        restLength --;
        try{
            int value = dis.read();
            if(value != -1){
                ret = (byte) value;
            }
        }catch(IOException e){
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return ret;
    }

    //由于 dis.read() 只能读取单字节的数据，所以此处读取多字节的仍用 byte 数组方式
    protected short readShortFromFile(BufferedInputStream dis){
        // The 2-byte count comes off restLength before the read. Converting the bytes, including
        // their byte order, is left to Util.byteArrayToShort; readIntFromFile and readLongFromFile
        // below work the same way with 4 and 8 bytes.
        short ret = 0;
        restLength -= 2;
        try{
            dis.read(shortByteArray);
            ret = Util.byteArrayToShort(shortByteArray);
        }catch(IOException e){
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return ret;
    }

    protected int readIntFromFile(BufferedInputStream dis){
        int ret = 0;
        restLength -= 4;
        try{
            dis.read(intByteArray);
            ret = Util.byteArrayToInt(intByteArray);
        }catch(IOException e){
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return ret;
    }

    protected long readLongFromFile(BufferedInputStream dis){
        long ret = 0;
        restLength -= 8;
        try{
            dis.read(longByteArray);
            ret = Util.byteArrayToLong(longByteArray);
        }catch(IOException e){
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return ret;
    }

    protected boolean fillDirTable(BufferedInputStream dis){
        //容错处理
        boolean ret = false;
        if(dis == null){
            return ret;
        }
        try{
            int c;
            //默认的当前目录
            //未考虑异常情况
            dirTable.add(new StringBuffer("."));
            c = dis.read();
            // The table ends when a zero byte sits where a name would start; a return of -1 at end
            // of stream also stops both loops.
            while(c > 0){
                StringBuffer dirName = new StringBuffer();
                while(c > 0){
                    dirName.append((char) c);
                    c = dis.read();
                }
                dirTable.add(dirName);
                //碰到0后读取下一个字节，开始目录填表过程，未考虑异常情况
                c = dis.read();
            }
            ret = true;
        }catch(Exception e){
            System.out.println("目录信息解析错误，请检查！");
            e.printStackTrace();
        }
        return ret;
    }

    protected boolean fillFileNameTable(BufferedInputStream dis){
        boolean ret = false;
        if(dis == null){
            return ret;
        }
        //同样需插入一条默认信息
        try{
            // The placeholder at index 0 makes a row's 1-based file index point at the right
            // entry.
            fileNameTable.add(new FileNameEntry(new StringBuffer(".")));
            char c = 0;
            do{
                // Each pass reads one complete entry: a zero-terminated name followed by three
                // ULEB128 values.
                FileNameEntry fne = new FileNameEntry(dis);
                if(c != 0){
                    //补回上一轮判断结束时已读出的首字符
                    fne.fileName.insert(0, c);
                }
                fileNameTable.add(fne);
                //读取下一个字节，为0表示文件名表结束
                int next = dis.read();
                // End of stream (-1) is treated like the zero terminator, so the loop ends instead
                // of adding empty entries.
                c = next == -1 ? 0 : (char) next;
            }while(c != 0);
            ret = true;
        }catch(Exception e){
            System.out.println("文件名信息解析错误，请检查！");
            e.printStackTrace();
        }
        return ret;
    }
}
