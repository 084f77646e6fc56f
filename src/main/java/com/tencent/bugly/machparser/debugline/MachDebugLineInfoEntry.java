/*
 * Interprets one unit of a DWARF line-number program, the data that maps machine addresses to
 * source file and line. The class holds the unit's header fields, the directory and file-name
 * tables, the state-machine registers and the resulting rows in lineInfoTable, while subclasses
 * supply parseFile and the header and table printers. The expected order is to read the header,
 * call initRestLength, then fillDirTable and fillFileNameTable, then classify each opcode with
 * getOpcodeType and record rows through addToLineInfoTable. Every read helper decrements
 * restLength, which is the count of program bytes still left to read.
 */
package com.tencent.bugly.machparser.debugline;

import com.tencent.bugly.machparser.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class MachDebugLineInfoEntry {
    /**
     * These scratch buffers are reused by readShortFromFile, readIntFromFile and readLongFromFile,
     * so each call overwrites the bytes left by the previous call.
     */
    protected byte[]  shortByteArray  = new byte[2];
    protected byte[]  intByteArray    = new byte[4];
    protected byte[]  longByteArray   = new byte[8];
    /**
     * As an int this constant equals -1, so it matches a unit length that readIntFromFile returned
     * as four 0xFF bytes.
     */
    protected static final int IDENTIFICATION_OF_64BIT = 0xFFFFFFFF;
    /**
     * These masks widen signed reads to unsigned values; for example, a byte of -1 masked with
     * FIX_UBYTE becomes 255.
     */
    protected static final long FIX_LEB128             = 0x7F;
    protected static final long FIX_UBYTE              = 0xff;
    protected static final long FIX_USHORT             = 0xffff;
    protected static final long FIX_UINT               = 0xffffffffL;
    
    protected final String PREFIX = "\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 Debug Line Info \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
    
    /**
     * This field is set by initRestLength and decremented by every readXxxFromFile call, including
     * the byte reads made by the LEB128 decoders.
     */
    protected long    restLength         = 0;
    /**
     * This flag selects whether initRestLength subtracts a 4-byte or an 8-byte header_length
     * field.
     */
    protected boolean is32Bit            = true;
    protected boolean is32               = true;
    protected boolean isLittleEndian     = true;
    protected int     unitLengthByteNumber = 0;
    /**
     * The table gets one row per distinct address; a repeated address extends the previous row
     * instead of adding a new one.
     */
    public  Vector<MachLineInfoEntry> lineInfoTable = new Vector<MachLineInfoEntry>();

    /*Header 数据结构*/
    protected long    unitLength           = 0;
    public  short     version              = 2;
    protected long    headerLength         = 0;
    protected int     minInstructionLength = 0;
    protected int     maxInstructionLength = 0;
    protected int     defaultIsStmt        = 0;
    /**
     * The field is a signed byte so that a negative line base keeps its sign.
     */
    protected byte    lineBase             = 0;
    protected int     lineRange            = 0;
    protected int     opcodeBase           = 0;
    protected byte[]  standardOpcodeLengths= null;
    /**
     * Index 0 of each table is a "." placeholder added by the fill methods, so the 1-based indices
     * used in the program address the table directly.
     */
    protected Vector<String>        dirTable      = new Vector<String>();
    protected Vector<FileNameEntry> fileNameTable = new Vector<FileNameEntry>();
    
    /*State Machine Registers*/
    protected long    address       = 0;
    /**
     * The file and line registers start at 1, while all other registers start at 0 or false,
     * matching initRegisters.
     */
    protected long    fileIndex     = 1;
    protected long    line          = 1;
    protected long    column        = 0;
    protected long    opIndex      = 0;
    protected boolean isStmt         = false;
    protected boolean basicBlock     = false;
    protected boolean endSequence     = false;
    protected boolean prologueEnd    = false;
    protected boolean epilogue_begin = false;
    protected long    isa           = 0;
    protected long    discriminator = 0;
    
    protected enum OpcodeType
    {
        SPECIAL_OPCODE,
        STANDARD_OPCODE,
        EXTENDED_OPCODE
    }
    
    protected class StandardOpcode
    {
        public static final byte DW_LNS_copy            = 0x01;
        public static final byte DW_LNS_advance_pc      = 0x02;
        public static final byte DW_LNS_advance_line    = 0x03;
        public static final byte DW_LNS_set_file        = 0x04;
        public static final byte DW_LNS_set_column      = 0x05;
        public static final byte DW_LNS_negate_stmt     = 0x06;
        public static final byte DW_LNS_set_basic_block = 0x07;
        public static final byte DW_LNS_const_add_pc    = 0x08;
        public static final byte DW_LNS_fixed_advance_pc= 0x09;
        public static final byte DW_LNS_set_prologue_end   = 0x0a;
        public static final byte DW_LNS_set_epilogue_begin = 0x0b;
        public static final byte DW_LNS_set_isa            = 0x0c;
    }
    
    /**
     * The user-range bounds are cast to byte, so in Java they become -128 and -1; compare them
     * with opcode bytes as readByteFromFile returns them.
     */
    protected class ExtendedOpcode 
    {
        public static final byte DW_LNE_end_sequence       = 0x01;
        public static final byte DW_LNE_set_address        = 0x02;
        public static final byte DW_LNE_define_file        = 0x03;
        public static final byte DW_LNE_set_discriminator  = 0x04;
        public static final byte DW_LNE_lo_user            = (byte) 0x80;
        public static final byte DW_LNE_hi_user            = (byte) 0xff;
    }
    
    protected void initRegisters() {
        address     = 0;
        fileIndex  = 1;
        line        = 1;
        column      = 0;
        opIndex     = 0;
        isStmt       = false;
        basicBlock   = false;
        endSequence   = false;
        prologueEnd  = false;
        epilogue_begin = false;
        isa         = 0;
        discriminator = 0;
    }
    
    /**
     * The unit length counts the bytes after its own field, so subtracting the version (2 bytes),
     * the header_length field (4 or 8 bytes) and headerLength leaves the size of the opcode
     * program. For example, with unitLength 100, headerLength 30 and 32-bit format, the result is
     * 100-30-2-4 = 64. Call this after the header has been read, because later reads keep
     * decrementing the value.
     */
    protected void initRestLength()
    {
        restLength = unitLength - headerLength;
        restLength-=2;//减去version的长度
        if(is32Bit)//减去headerLength的长度
            restLength-=4;
        else
            restLength-=8;
    }
    
    /**
     * Each entry describes one source file: a zero-terminated name followed by three ULEB128
     * values, which are the directory index, the modification time and the file length.
     */
    protected class FileNameEntry {
        public String fileName     = "";
        public long   indexOfDirTable = 0;
        public long   lastModTime  = 0;
        public long  fileLength    = 0;
        
        /**
         * This constructor builds the "." entry that fillFileNameTable places at index 0.
         */
        public FileNameEntry(){
        	this.fileName = ".";
        }
        
        public FileNameEntry(BufferedInputStream dis) {
            parseFile(dis);
        }
        
        public void clean() {
        }
        
        /**
         * The offset argument is ignored, and c is always prepended. fillFileNameTable uses this
         * to restore the first character of a name, which it has already consumed while checking
         * for the end of the table.
         */
        public void insert(int offset, char c) {
            if (this.fileName != null) {
                this.fileName = String.valueOf(c) + this.fileName;
            }
        }
        
        /**
         * Each byte is masked to 0..255 and cast to char, so a multi-byte UTF-8 name becomes
         * several chars. Because readByteFromFile returns 0 at end of stream, the name loop also
         * stops at EOF. On an exception the method returns false, and any fields already parsed
         * stay set.
         */
        public boolean parseFile(BufferedInputStream dis) {
            boolean ret = false;
            try {
                char c = 0;
                StringBuffer s = new StringBuffer();
                c = (char) (readByteFromFile(dis) & 0xFF);
                while(c != 0)
                {
                    s.append(c);
                    c = (char) (readByteFromFile(dis) & 0xFF);
                }
                
                String name = s.toString();
                s = null;
                
                // The name is appended to the current fileName, which is "" when the entry is
                // built from the stream.
                this.fileName = this.fileName+name;
                
                indexOfDirTable = new MachDebugLineInfoEntry.ULEB128(dis).result;
                lastModTime     = new MachDebugLineInfoEntry.ULEB128(dis).result;
                fileLength      = new MachDebugLineInfoEntry.ULEB128(dis).result;
                
                ret = true;
            }
            catch(Exception e) {
                System.out.println("文件名信息解析错误，请检查！");
                e.printStackTrace();
            }
            
            return ret;
        }
    }
    
    /**
     * Each row holds a start address, a file index, a line number and an optional endLineNumber,
     * which is set when a second line shares the same address.
     */
    public class MachLineInfoEntry {
        public String   pathName               = "";
        public String   fileName               = "";
        public long     indexOfFileNameTable   = 0;  //从fileName Table中可以取得源码文件名
        public long     lineNumber             = 0;  //源码的行数
        public long     endLineNumber          = 0;
        public long     startAddress           = 0;  //起始地址
        
        public MachLineInfoEntry(long fnameIndex, long lNumber, long address) {
        	this.indexOfFileNameTable    = fnameIndex;
        	this.pathName          = fileName;  
        	this.lineNumber        = lNumber;
        	this.startAddress      = address;
        }
        
        public void setFileName(String fname) {
            this.fileName = fname;
        }
        
        @Override
        public String toString() {
            // The line range is always printed lowest first; for example, lineNumber 12 with
            // endLineNumber 10 prints "10-12". An endLineNumber of 0 or one equal to lineNumber
            // prints the single line.
            return String.format("0x%s \t %s:%s",
                    Long.toHexString(startAddress),
                    this.fileName,
                    0 == this.endLineNumber ? String.valueOf(this.lineNumber)
                                            : this.lineNumber == this.endLineNumber ? 
                                                    String.valueOf(this.lineNumber)
                                                    : this.endLineNumber > this.lineNumber?
                                                            this.lineNumber + "-" + this.endLineNumber
                                                            : this.endLineNumber + "-" + this.lineNumber
                                            );
        }
        
        /**
         * The range logic matches toString, but the address has no 0x prefix, a tab precedes the
         * file name, and the result ends with a newline.
         */
        public String getString() {
            StringBuilder sb = new StringBuilder();
            sb.append(Long.toHexString(startAddress));
            sb.append("\t");
            sb.append(this.fileName);
            sb.append(":");
            if(0 == this.endLineNumber) {
                sb.append(this.lineNumber);
            }
            else if(this.endLineNumber == this.lineNumber) {
                sb.append(this.lineNumber);
            }
            else if(this.endLineNumber > this.lineNumber) {
                sb.append(this.lineNumber);
                sb.append("-");
                sb.append(this.endLineNumber);
            }
            else {
                sb.append(this.endLineNumber); 
                sb.append("-");
                sb.append(this.lineNumber);
            }
            sb.append("\n");
            
            return sb.toString();
        }
        
        public void printLineInfo() {  
            // The file name is padded to 50 columns and the line to 15, and the address is printed
            // with at least 8 hex digits.
            System.out.printf("%-50s%-15d0x%08x\n", this.fileName, this.lineNumber, this.startAddress);
        }
        
        public void printPathName() {
            System.out.println("");
            System.out.println(this.pathName);    
            System.out.printf("%-46s%-17s%8s\n", "File Name", "Line Number", "Start Address");
        }
    }
    
    /**
     * The decoder reads unsigned LEB128: each byte adds its low 7 bits at a shift of 7 times its
     * position, and reading continues while bit 7 is set. For example, the bytes 0x81 0x01 decode
     * to 1 + (1<<7) = 129.
     */
    protected class ULEB128 {
        public long result =0;
        public int byteNumber = 1;
        
        public ULEB128(BufferedInputStream dis) {
            parseFile(dis);
        }

        public boolean parseFile(BufferedInputStream dis) {
            boolean ret = false;
            if(dis == null) {
                return ret;
            }
            try{
                byte b = 0;
                long shift = 0;
                do {
                    b = readByteFromFile(dis);
                    byteNumber++;
                    result += ((b & 0x7FL) << (int )shift); 
                    shift+=7;
                }while((b & 0x80) != 0);
                
                ret = true;
            }
            catch(Exception e){
                System.out.println("ULEB128解析错误，请检查！");
                e.printStackTrace();
            }
            return ret;
        } 
    }
    
    /**
     * The decoder reads signed LEB128 the same way, then sign-extends when bit 6 of the last byte
     * is set by adding -(1<<shift). For example, 0x7F decodes to 127-128 = -1, and 0x80 0x7F
     * decodes to 16256-16384 = -128.
     */
    protected class SLEB128 {
        public long result =0;
        public int  byteNumber = 1;
        
        public SLEB128(BufferedInputStream dis) {
            parseFile(dis);
        }

        public boolean parseFile(BufferedInputStream dis) {
            boolean ret = false;
            if(dis == null) {
                return ret;
            }
            try{
                byte b = 0;
                long shift = 0;
                boolean sign = false;
                do {
                    b = readByteFromFile(dis);
                    byteNumber++;
                    result += ((b & 0x7FL) << (int )shift); 
                    shift+=7;
                    // The flag is overwritten on every pass, so only the final byte decides the
                    // sign.
                    sign = (b & 0x40) != 0 ? true:false;
                }while((b & 0x80) != 0);
                
                if(sign) {
                    result += -(1L << (int)shift);
                }
                ret = true;
            }
            catch(Exception e){
                System.out.println("SLEB128解析错误，请检查！");
                e.printStackTrace();
            }
            return ret;
        }
    }
    
    abstract public boolean parseFile(String fileName, long offset);
    
    /**
     * Opcode 0 introduces an extended opcode, 1 to opcodeBase-1 are standard opcodes, and
     * everything else is special. The byte is signed, so values 0x80 to 0xFF are negative and fall
     * into the special branch. For example, with opcodeBase 13, 0x0C is standard, while 0x0D and
     * 0xF0 are special.
     */
    protected OpcodeType getOpcodeType(byte b)
    {
    	if(b == 0)
    	{
    		return OpcodeType.EXTENDED_OPCODE;
    	}
    	else if(b > 0 && b < opcodeBase)
    	{
    		return OpcodeType.STANDARD_OPCODE;
    	}
    	else
    	{
    		return OpcodeType.SPECIAL_OPCODE;
    	}
    }
    
    
    /**
     * The method returns 0 both at end of stream and on an IOException, which lets zero-terminated
     * string loops stop at EOF. restLength is decremented even in those cases.
     */
    protected byte readByteFromFile(BufferedInputStream dis)
    {
    	byte ret = 0;
    	restLength--;
    	try {
			int b = dis.read();
			if (b != -1) {
				ret = (byte) b;
			}
		} catch (IOException e) {
            System.out.println("文件读取失败，请检查！");
			e.printStackTrace();
		}
    	return ret;
    }
    
    /**
     * The two bytes are decoded by Util according to isLittleEndian.
     */
    protected short readShortFromFile(BufferedInputStream dis)
    {
    	short ret = 0;
    	restLength-=2;
    	try {
			dis.read(shortByteArray);
			ret = Util.byteArrayToShort(shortByteArray,isLittleEndian);
		} catch (IOException e) {
            System.out.println("文件读取失败，请检查！");
			e.printStackTrace();
		}
    	return ret;
    }
    
    protected int readIntFromFile(BufferedInputStream dis)
    {
    	int ret = 0;
    	restLength-=4;
    	try {
			dis.read(intByteArray);
			ret = Util.byteArrayToInt(intByteArray,isLittleEndian);
		} catch (IOException e) {
            System.out.println("文件读取失败，请检查！");
			e.printStackTrace();
		}
    	return ret;
    }
    
    protected long readLongFromFile(BufferedInputStream dis)
    {
    	long ret = 0;
    	restLength-=8;
    	try {
			dis.read(longByteArray);
			ret = Util.byteArrayToLong(longByteArray,isLittleEndian);
		} catch (IOException e) {
            System.out.println("文件读取失败，请检查！");
			e.printStackTrace();
		}
    	return ret;
    }
    
    /**
     * Index 0 is ".", followed by each zero-terminated directory name, until an empty name (a lone
     * 0 byte) or the end of the stream. For example, the bytes "a\0b\0\0" give [".", "a", "b"].
     */
    protected boolean fillDirTable(BufferedInputStream dis) {

        boolean ret = false;
        if(dis == null) {
            return ret;
        }
        try{
            int c = 0;
            dirTable.add(".");
            c = dis.read();
            while (true) {  
                if(c > 0) {
                    StringBuffer dirName = new StringBuffer();
                    while (c > 0) {
                        dirName.append((char) c);
                        c = dis.read();
                    }
                    

                    dirTable.add(dirName.toString());
                    c = dis.read();
                }else {
                    break;
                }
            }
            ret = true;
        }
        catch(Exception e){
        	System.out.println("目录信息解析错误，请检查！");
        	e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Index 0 is the "." placeholder, and the first real entry is parsed without any check. After
     * each entry, one byte is read: a 0 or end of stream ends the table, and any other byte is the
     * first character of the next name. That character is prepended to the next entry with insert
     * once the entry is parsed.
     */
    protected boolean fillFileNameTable(BufferedInputStream dis) {
        boolean ret = false;
        if(dis == null) {
            return ret;
        }
        try{
            char c = 0;
            FileNameEntry fne = new FileNameEntry();
            fileNameTable.add(fne);
            StringBuffer fileName = new StringBuffer();
            while (true)
            {
                fne = new FileNameEntry(dis);
                if(c != 0) {
                    fne.insert(0, c);
                }
                fileNameTable.add(fne);
                int next = dis.read();
                
                if(next <= 0) {
                    break;
                }
                c = (char) next;
            }
            ret = true;
        }
        catch(Exception e){
            System.out.println("文件名信息解析错误，请检查！");
            e.printStackTrace();
        }
        return ret;
    }
    
    protected void addToLineInfoTable() {
        long fixAddr =  address+1;
        if (!lineInfoTable.isEmpty() && fixAddr == lineInfoTable.lastElement().startAddress) {
            lineInfoTable.lastElement().endLineNumber = line;
        }
        else {  
            MachLineInfoEntry lie = new MachLineInfoEntry(fileIndex, line, fixAddr);
            if (lie.indexOfFileNameTable >= 0 && lie.indexOfFileNameTable < fileNameTable.size()) {
                FileNameEntry fne = fileNameTable.elementAt((int) lie.indexOfFileNameTable);
                lie.setFileName(fne.fileName);
            }
            lineInfoTable.add(lie);
        }
    }
    
    /**
     * A file heading is printed whenever a row's file index differs from the previous row's. index
     * starts at -1, so a first row with any non-negative index gets a heading.
     */
    public void printLineInfoTable() {
        long index = -1;
        for(int i = 0; i < lineInfoTable.size(); i++) {
            if (lineInfoTable.elementAt(i).indexOfFileNameTable != index) {
                lineInfoTable.elementAt(i).printPathName();
                index = lineInfoTable.elementAt(i).indexOfFileNameTable;
            }
            lineInfoTable.elementAt(i).printLineInfo();
        }
    }
    
    abstract public void printHeader();
    
    abstract public void printDirTable();
    
    abstract public void printFileNameTable();
}
