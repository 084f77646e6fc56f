/*
 * Shared base for the per-version parsers of one DWARF line-number program unit. It holds the unit
 * header fields, the directory and file-name tables and the state-machine registers, plus helpers
 * that read fixed-size and LEB128 values, fill the tables and emit rows. Each row
 * (ElfLineInfoEntry) is built from the current fileIndex, line and address registers and looks up
 * fileNameTable and dirTable, so both tables must be filled before any row is added. restLength
 * tracks bytes left in the program: initRestLength sets it, and the read helpers and LEB128
 * decoders lower it by what they consume. Subclasses supply parseFile and the printers.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * 抽象类存在的目的是因为DWARF-2到DWARF-4标准都存在不同
 *
 */
public abstract class ElfDebugLineInfoEntry {
	/**
	 * getOpcodeType maps each opcode byte to one of these kinds.
	 */
	protected enum OpcodeType {
		SPECIAL_OPCODE, 			// 特殊的操作码类型
		STANDARD_OPCODE, 			// 标准的操作码类型
		EXTENDED_OPCODE 			// 拓展的操作码类型
	};

	// 前缀字符串
	protected final String PREFIX = "\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 Debug Line Info \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
	
	// 用于辅助读取文件
	protected byte[] shortByteArray = new byte[2];
	protected byte[] intByteArray = new byte[4];
	protected byte[] longByteArray = new byte[8];

	// 定义的静态变量，用于辅助读取文件
	protected static final int IDENTIFICATION_OF_64BIT = 0xffffffff;
	protected static final long FIX_LEB128 = 0x7f;
	protected static final long FIX_UBYTE = 0xff;
	protected static final long FIX_USHORT = 0xffff;
	protected static final long FIX_UINT = 0xffffffffL;

	protected long restLength = 0;								// 剩余长度
	/**
	 * Selects whether initRestLength subtracts 4 or 8 bytes for the header_length field.
	 */
	protected boolean is32Bit = true;							// 是否是32位模式
	protected boolean is32 = true;								// 是否是32位机器	
	protected boolean isLittleEndian = true;					// 是否是小端模式
	
	
	/**
	 * ElfDebugLineInfo adds this to unitLength to find the next unit's offset.
	 */
	protected int unitLengthByteNumber = 0;						// 用于记录unit_length的位数（区别32位模式和64位模式）
	public Vector<ElfLineInfoEntry> lineInfoTable = new Vector<ElfLineInfoEntry>();			// 行号信息表

	protected long unitLength = 0; 								// 用于保存unit_length
	protected short version = 2;								// 用于保存version
	protected long headerLength = 0; 							// 用于保存header_length

	protected int minInstructionLength = 0; 					// 用于保存minimum_instruction_length
	protected int maxInstructionLength = 0; 					// 用于保存maximum_operations_per_instruction
	protected int defaultIsStmt = 0; 							// 用于保存default_is_stmt

	/**
	 * Signed byte, so a negative line_base is kept as read.
	 */
	protected byte lineBase = 0; 								// 用于保存line_base
	protected int lineRange = 0; 								// 用于保存line_range
	protected int opcodeBase = 0; 								// 用于保存opcode_base

	// 用于保存standard_opcode_lengths，
	// standard_opcode_lengths[0]无效，真正的操作码从1开始。
	protected byte[] standardOpcodeLengths = null;

	// 由编译器设置的用于在DW_AT_comp_dir属性中查找目录名称的路径
	protected Vector<StringBuffer> dirTable = new Vector<StringBuffer>();

	// 用于记录编译单元中源文件信息的表
	protected Vector<FileNameEntry> fileNameTable = new Vector<FileNameEntry>();

	// 以下为行号状态机的寄存器
	// 用于保存一条机器指令的运行地址
	protected long address = 0; 

	// 'address'寄存器当前对应的源文件在文件名表中的索引
	protected long fileIndex = 1; 

	// 表示'address'寄存器当前的源文件行号
	protected long line = 1; 

	// 标识'address'寄存器当前引用的源列的整数(从1开始)
	// 值为0表示'address'寄存器表示'left edge'的语句的，也就是行号从一开始
	protected long column = 0; 

	// 操作索引，用于表示一条指令中可能包含的多个操作
	protected long opIndex = 0; 

	// 布尔类型的寄存器，用于标识建议断点的机器指令
	protected boolean isStmt = false; 

	// 布尔类型的寄存器，用于标识当前地址是否为基本块的开始位置
	protected boolean basicBlock = false; 

	// 布尔类型的寄存器，用于标识一个指令序列的结束
	protected boolean endSequence = false; 

	// 布尔类型的寄存器，用于标识'address'寄存器表示一个函数内的entry point的适当的一个断点指令
	protected boolean prologueEnd = false; 

	// 布尔类型的寄存器，用于标识'address'寄存器表示一个函数内的合适的一个函数退出点
	protected boolean epilogue_begin = false; 

	// 无符号的整数寄存器，表示指令集合的体系结构，'address'寄存器表示此寄存器表示的值
	protected long isa = 0; 

	// 无符号的整数寄存器，用于区分同一源位置所属的不同block
	protected long discriminator = 0; 

	/**
	 * 标准操作码
	 */
	protected class StandardOpcode {
		public static final byte DW_LNS_copy = 0x01;
		// 'address'寄存器加上对应操作码的地址增量来表示的一个指令的增量
		public static final byte DW_LNS_advance_pc = 0x02;
		// 'line'寄存器基于对应操作码增量的值增加或者减少
		public static final byte DW_LNS_advance_line = 0x03;
		// 'file'寄存器设置为对应操作码
		public static final byte DW_LNS_set_file = 0x04;
		// 'column'寄存器设置为对应操作码
		public static final byte DW_LNS_set_column = 0x05;
		// 'is_stmt'寄存器的值被认为有不同的逻辑，即它从true更改为false，反之亦然
		public static final byte DW_LNS_negate_stmt = 0x06;
		// 'basic_block'寄存器设置为true
		public static final byte DW_LNS_set_basic_block = 0x07;
		// 特殊操作码255对应的机器地址的增量会被'address'和'op_index'寄存器加上
		// 这种操作码取代了255，使得最常用的操作码数字减小，并且可以表示特殊操作码而不会溢出
		public static final byte DW_LNS_const_add_pc = 0x08;
		// 操作码由一个无符号的半'(Half)'字来组成，'address'寄存器'和'op_index'寄存器
		// 增加了这个无符号半'(Half)'字，'op_index'寄存器被设置为0
		public static final byte DW_LNS_fixed_advance_pc = 0x09;
		// 'prologue_end'寄存器设置为true
		public static final byte DW_LNS_set_prologue_end = 0x0a;
		// 'epilogue_begin'寄存器设置为true
		public static final byte DW_LNS_set_epilogue_begin = 0x0b;
		// 'isa'寄存器被设置为对应的操作码
		public static final byte DW_LNS_set_isa = 0x0c;
	};

	protected class ExtendedOpcode {
		public static final byte DW_LNE_end_sequence = 0x01;
		public static final byte DW_LNE_set_address = 0x02;
		public static final byte DW_LNE_define_file = 0x03;
		public static final byte DW_LNE_set_discriminator = 0x04;
		public static final byte DW_LNE_lo_user = (byte) 0x80;
		public static final byte DW_LNE_hi_user = (byte) 0xff;
	};

	/**
	 * 文件名信息的结构类型如下：
	 */
	protected class FileNameEntry {
		// *file_name变量用于保存用于在.debug_info节的DW_AT_name属性
		// 或是.debug_line节的目录表项中查找文件名的一个字符串
		public StringBuffer fileName = new StringBuffer();
		// indexOfDirTable变量用于在.debug_line节目录表项中查找目录名称
		public long indexOfDirTable = 0;
		// lastModTime变量用于分配给此文件条目的最后修改时间
		public long lastModTime = 0;
		// fileLength变量用于指出分配给此文件条目的文件字节数的长度
		public long fileLength = 0;

		/**
		 * 默认的无参构造方法
		 */
		public FileNameEntry() {

		}

		/**
		 * 带一个StringBuffer对象参数的构造方法
		 * @param sb StringBuffer对象，保存了文件名信息
		 */
		public FileNameEntry(StringBuffer sb) {
			// Keeps the caller's buffer as fileName instead of copying it.
			fileName = sb;
		}

		/**
		 * 带一个BufferedInputStream对象参数的构造方法，
		 * 用于解析FileNameEntry块
		 * @param dis
		 */
		public FileNameEntry(BufferedInputStream dis) {
			parseFile(dis);
		}

		/**
		 * 根据传入的dis变量解析一个FileNameEntry块
		 * @param dis
		 */
		public boolean parseFile(BufferedInputStream dis) {
			boolean ret = false;
			
			try {
				// One decrement per byte, terminator included; a name "a.c" costs 4.
				--restLength;
				// Each byte becomes one char of 0-255, as in directory names.
				char c = (char) readRequiredByte(dis);
				while ('\0' != c) {
					fileName.append(c);
					--restLength;
					c = (char) readRequiredByte(dis);
				}
				
				// Three ULEB128 values follow the name in this order: directory index,
				// modification time, file length.
				ULEB128 uleb = new ULEB128(dis);
				indexOfDirTable = uleb.result;
				
				uleb = new ULEB128(dis);
				lastModTime = uleb.result;
				
				uleb = new ULEB128(dis);
				fileLength = uleb.result;
				
				ret = true;
			} catch (Exception e) {
				System.out.println("文件名信息解析错误，请检查！");
				e.printStackTrace();
				ret = false;
			}
			
			return ret;
		}
	};

	/**
	 * 用于保存一条行号信息的类
	 */
	public class ElfLineInfoEntry {
		public String pathName = "";
		public String fileName = "";
		// fileNameTable的下标，用于查找该信息对应的文件信息
		public long indexOfFileNameTable = 0;
		public long lineNumber = 0;
		public long endLineNumber = 0;
		public long startAddress = 0;

		public ElfLineInfoEntry(long fileIndex, long line, long address) {
			this.indexOfFileNameTable = fileIndex;
			
			// fileIndex indexes fileNameTable directly; slot 0 is the "." placeholder, so file 1
			// is the first real entry, and an out-of-range index throws
			// ArrayIndexOutOfBoundsException.
			this.fileName = fileNameTable.elementAt((int) indexOfFileNameTable).fileName.toString();
			// With dirTable [".", "src", "include"], a file "a.h" with directory index 2 gives
			// "include/a.h"; index 0 gives "./a.h".
			this.pathName =  dirTable.get((int) fileNameTable.elementAt((int) indexOfFileNameTable).indexOfDirTable) + "/" + fileName;
			this.lineNumber = line;
			this.startAddress = address;
		}

		/**
		 * 获取行号信息表项的字符串
		 * @return
		 */
		public String getString() {
			StringBuilder sb = new StringBuilder();
			sb.append(Long.toHexString(startAddress));
			sb.append("\t");
			sb.append(fileName);
			sb.append(":");
			
			if(0 == endLineNumber) {
				sb.append(lineNumber);
			} else if( endLineNumber == lineNumber) {
				sb.append(lineNumber);
			} else if( endLineNumber > lineNumber) {
				sb.append(lineNumber);
				sb.append("-");
				sb.append(endLineNumber);
			} else {
				sb.append(endLineNumber);
				sb.append("-");
				sb.append(lineNumber);
			}
			sb.append("\n");
			
			return sb.toString();
		}
		
		
		public void printLineInfo() {
			// Columns are a 50-wide file name, a 15-wide line number and an 8-digit hex address.
			System.out.printf("%-50s%-15d0x%08x\n", this.fileName, this.lineNumber, this.startAddress);
		}
		
		public void printPathName() {
			System.out.println("");
			System.out.println(this.pathName);
			System.out.printf("%-46s%-17s%8s\n", "File Name", "Line Number", "Start Address");
		}
	};

	/**
	 * DWARF压缩编码，用于保存无符号数
	 */
	protected class ULEB128 {
		public long result = 0;
		public int byteNumber = 1;

		public ULEB128(BufferedInputStream dis) {
			parseFile(dis);
		}

		/**
		 * 用于解析数据流中的ULEB128数据
		 * @param dis
		 */
		public boolean parseFile(BufferedInputStream dis) {
			boolean ret = false;
			
			if(null == dis) {
				return ret;
			}
			
			try {
				long shift = 0;
				byte b = 0x00;
				
				// Low 7 bits of each byte are added at shifts 0, 7, 14 and so on, and a set high
				// bit continues; e.g. bytes E5 8E 26 give 101 + 1792 + 622592 = 624485. Java masks
				// long shift counts to 6 bits, so bytes past shift 63 wrap.
				do {
					--restLength;
					b = (byte) readRequiredByte(dis);
					++byteNumber;
					result += (b & FIX_LEB128) << shift;
					shift += 7;
				} while (0 != (b & 0x80));
				
				ret = true;
			} catch (Exception e) {
				// On end of stream result keeps the bits gathered so far; the constructor drops
				// the boolean.
				System.out.println("ULEB128解析错误，请检查！");
				e.printStackTrace();
				ret = false;
			}
			
			return ret;
		}
	};

	/**
	 * DWARF压缩编码，用于保存有符号数
	 */
	protected class SLEB128 {
		public long result = 0;
		public int byteNumber = 1;

		public SLEB128(BufferedInputStream dis) {
			parseFile(dis);
		}

		/**
		 * 用于解析数据流中的SLEB128数据
		 * @param dis
		 */
		public boolean parseFile(BufferedInputStream dis) {
			boolean ret = false;
			
			if(null == dis) {
				return ret;
			}
			
			try {
				long shift = 0;
				byte b = 0x00;
				boolean signFlag = false;
				
				do {
					--restLength;
					b = (byte) readRequiredByte(dis);
					++byteNumber;
					result += (b & FIX_LEB128) << shift;
					shift += 7;
					signFlag = (0 != (b & 0x40));
				} while (0 != (b & 0x80));
				
				// If bit 6 of the last byte is set, 2^shift is subtracted; e.g. 0x7F gives 127 -
				// 128 = -1, and 0x80 0x7F gives 16256 - 16384 = -128.
				if (signFlag) {
					result += -(1L << shift);
				}
				
				ret = true;
			} catch (Exception e) {
				System.out.println("SLEB128解析错误，请检查！");
				e.printStackTrace();
				ret = false; 
			}
			
			return ret;
		}
	};
	
	/**
	 * 根据传入的参数's'判断此参数属于哪一种操作码类型，即：
	 * DW_LNE_参数，DW_LNS_参数，或是其他
	 * @param s
	 * @return
	 */
	protected OpcodeType getOpcodeType(byte s) {
		OpcodeType ret = OpcodeType.SPECIAL_OPCODE;
		
		// The byte is signed, so 0x80-0xFF are negative and fall through as special; with
		// opcodeBase 13, 0x0C is standard and 0x0D or 0xF0 is special.
		if (0 == (s)) {
			ret = OpcodeType.EXTENDED_OPCODE;
		} else if ((s > 0) && (s < opcodeBase)) { 
			ret = OpcodeType.STANDARD_OPCODE;
		}
		
		return ret;
	}

	/**
	 * 用于从数据流中读取byte类型数据
	 * @param dis
	 * @return 
	 */
	protected byte readByteFromFile(BufferedInputStream dis) {
		byte ret = 0;
		
		// restLength drops before the read even if it fails; an IOException yields 0, and end of
		// stream (-1) becomes byte 0xFF.
		--restLength;
		try {
			ret = (byte) dis.read();
		} catch (IOException e) {
			System.out.println("文件读取失败，请检查！");
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * 用于从数据流中读取一个字节，到达文件末尾时抛出异常
	 * @param dis 数据流变量
	 * @return 读取到的字节（0-255）
	 */
	private int readRequiredByte(BufferedInputStream dis) throws IOException {
		// Unlike readByteFromFile, end of stream throws EOFException, which the table and LEB128
		// loops catch to stop; restLength is not changed here.
		int b = dis.read();
		if (-1 == b) {
			throw new EOFException();
		}
		return b;
	}

	/**
	 * 用于从数据流中读取short类型数据
	 * @param dis 数据流变量
	 * @return ret short类型的返回值
	 */
	protected short readShortFromFile(BufferedInputStream dis) {
		short ret = 0;
		
		restLength -= 2;
		try {
			dis.read(shortByteArray);
			// Byte order follows isLittleEndian, which the caller copies from the section header.
			ret = Util.byteArrayToShort(shortByteArray, isLittleEndian);
		} catch (IOException e) {
			System.out.println("文件读取失败，请检查！");
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * 用于从数据流中读取int类型数据
	 * @param dis 数据流变量
	 * @return ret int类型的返回值
	 */
	protected int readIntFromFile(BufferedInputStream dis) {
		int ret = 0;
		
		restLength -= 4;
		try {
			dis.read(intByteArray);
			ret = Util.byteArrayToInt(intByteArray, isLittleEndian);
		} catch (IOException e) {
			System.out.println("文件读取失败，请检查！");
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * 用于从数据流中读取long类型数据
	 * @param dis 数据流变量
	 * @return ret long类型的返回值
	 */
	protected long readLongFromFile(BufferedInputStream dis) {
		long ret = 0;
		
		restLength -= 8;
		try {
			dis.read(longByteArray);
			ret = Util.byteArrayToLong(longByteArray, isLittleEndian);
		} catch (IOException e) {
			System.out.println("文件读取失败，请检查！");
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * 用于填满目录表
	 * @param dis 数据流变量
	 */
	protected boolean fillDirTable(BufferedInputStream dis) {
		boolean ret = false;
		
		if(null == dis) {
			return ret;
		}
		
		try {
			// 默认将第一项设置为"."
			dirTable.add(new StringBuffer("."));

			// Each directory is a NUL-terminated string, and a lone NUL ends the list; e.g.
			// "src\0inc\0\0" yields [".", "src", "inc"], with the preset "." in slot 0 for
			// directory index 0.
			char c = (char) readRequiredByte(dis);
			while (c != '\0') {
				StringBuffer str = new StringBuffer();
				while (c != '\0') {
					str.append(c);
					c = (char) readRequiredByte(dis);
				}

				dirTable.add(str);
				c = (char) readRequiredByte(dis);
			}
			
			ret = true;
		} catch (Exception e) {
			System.out.println("目录信息解析错误，请检查！");
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}

	/**
	 * 用于填满文件名表
	 * @param dis 数据流变量
	 */
	protected boolean fillFileNameTable(BufferedInputStream dis) {
		boolean ret = false;
		
		if(null == dis) {
			return ret;
		}
		
		try {
			// Slot 0 is a placeholder, so the file register value 1 maps to the first parsed
			// entry.
			fileNameTable.add(new FileNameEntry(new StringBuffer(".")));
			
			char c = '\0';
			FileNameEntry fne = null;
			
			do {
				fne = new FileNameEntry(dis);
				if ('\0' != c) {
					fne.fileName.insert(0, c);
				}
				fileNameTable.add(fne);
				// A NUL here ends the table; any other byte is the first character of the next
				// name, which the next FileNameEntry does not see, so it is inserted at position
				// 0.
				c = (char) readRequiredByte(dis);				
			} while ( c != '\0');
			
			ret = true;
		} catch (Exception e) {
			System.out.println("文件名信息解析错误，请检查！");
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}

	/**
	 * 初始化各个变量
	 */
	protected void initRegisters() {
		this.address = 0;
		this.fileIndex = 1;
		this.line = 1;
		this.column = 0;
		this.opIndex = 0;
		this.isStmt = false;
		this.basicBlock = false;
		this.endSequence = false;
		this.prologueEnd = false;
		this.epilogue_begin = false;
		this.isa = 0;
		this.discriminator = 0;
	}

	/**
	 * 初始化剩余大小
	 */
	protected void initRestLength() {
		// Bytes of line program after the header: unit_length minus header_length, 2 for version
		// and the header_length field; e.g. 32-bit, 0x200 - 0x30 - 2 - 4 = 0x1CA.
		this.restLength = this.unitLength - this.headerLength;
		this.restLength -= 2;
		if(is32Bit) {
			this.restLength -= 4;
		} else {
			this.restLength -= 8;
		}
	}

	/**
	 * 将一条行号信息加入到行号信息表结构中
	 */
	protected void addToLineInfoTable(){
		
		long fixAddr = this.address + 1;
		
		if(!( this.lineInfoTable.isEmpty()) && 
			(fixAddr == this.lineInfoTable.lastElement().startAddress)) { 
			this.lineInfoTable.lastElement().endLineNumber = this.line;
		} else {
			ElfLineInfoEntry lie = new ElfLineInfoEntry(this.fileIndex, this.line, fixAddr);
			this.lineInfoTable.add(lie);					
		}				
	}

	/**
	 * ElfDebugLineInfo calls this with the unit's file offset, then reads lineInfoTable,
	 * unitLength and unitLengthByteNumber.
	 */
	public abstract boolean parseFile(String fileName, long offset);
	public abstract void printHeader();
	public abstract void printDirTable();
	public abstract void printFileNameTable();
	
	/**
	 * 打印行号信息表
	 */
	public void printLineInfoTable() {
		
		// A path heading prints whenever the file index differs from the previous row's; -1 makes
		// the first row with a non-negative index print one.
		long index = -1;
		
		for(int i=0; i<this.lineInfoTable.size(); i++) {
			if(lineInfoTable.elementAt(i).indexOfFileNameTable != index) {
				this.lineInfoTable.elementAt(i).printPathName();
				index = lineInfoTable.elementAt(i).indexOfFileNameTable;
			}
			
			lineInfoTable.elementAt(i).printLineInfo();
		}
	}
}
