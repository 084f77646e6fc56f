/*
 * Reads the line-number debug section of a file in two passes over the bytes between tableOffset
 * and tableOffset + tableSize. parseFile first copies byte order, word size, offset and size from
 * the given section. checkDebugLineInfoHeader then walks the section once, counting units and
 * reading the version of the first unit. parseFile next builds one entry parser per counted unit,
 * chosen by that single version, lets it read its unit by file name and offset, and appends its
 * rows to lineInfoTable. The rows are then sorted by start address for the print methods. Counters
 * and the table are never cleared, so each object is meant to parse once.
 */
package com.tencent.bugly.machparser.debugline;

import com.tencent.bugly.machparser.MachSymtabInfoReader;
import com.tencent.bugly.machparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class MachDebugLineInfo 
{
	/**
	 * Masks for reading values as unsigned: 0x7F keeps the seven payload bits of one LEB128 byte,
	 * and the others widen a byte, short or int without sign extension.
	 */
	protected final static long FIX_LEB128			= 0x7F;				// LEB128编码与0x7F进行逻辑与操作
	protected final static long FIX_UBYTE			= 0xFF;				// 转换为无符号字节值
	protected final static long FIX_USHORT			= 0xFFFF;			// 转换为无符号短整型值
	protected final static long FIX_UINT			= 0xFFFFFFFFL;		// 转换为无符号整型值

	// -----------------------------------------------------------------------
	// 常量
	// -----------------------------------------------------------------------	
	// 版本号
	private final static short VERSION_2 = 2;
	/**
	 * These version values choose the entry parser class; any other value falls back to the
	 * version 2 parser.
	 */
	private final static short VERSION_3 = 3;
	private final static short VERSION_4 = 4;

	// -----------------------------------------------------------------------
	// 公有成员变量
	// -----------------------------------------------------------------------
	public int	index;								// 节区的附加索引
	public long	tableOffset;						// 行号调试节区的起始偏移量
	public long	tableSize;							// 行号调试节区的大小
	/**
	 * Set by the header pass, one per unit walked; it bounds the parse loop in parseFile.
	 */
	public int	debugLineInfoEntryNumber;			// 行号调试节区的所有行号信息块的个数
	/**
	 * Sum of the rows appended from all units, equal to the size of lineInfoTable after a full
	 * parse.
	 */
	public int	symtabEntryNumber;					// 符号表的个数
	public Vector<MachDebugLineInfoEntry.MachLineInfoEntry> lineInfoTable;		// 行号与地址的对应表
	/**
	 * Only the first unit's version is read, so every unit in the section is parsed with it; 0
	 * means not yet read.
	 */
	public short version;							// 版本号，当在解析行号调试节区遇到第一个版本号时，便会赋值

	// -----------------------------------------------------------------------
	// 私有成员变量
	// -----------------------------------------------------------------------
	// 读取数据用缓冲区
	private byte[] shortByteArray;
	/**
	 * Scratch buffers reused for every read in the header pass, so one instance must not be parsed
	 * from two threads at once.
	 */
	private byte[] intByteArray;
	private byte[] longByteArray;
	private boolean	isLittleEndian;		// 字节序列是否为小端序，否则为大端序
	private boolean	is32;				// 是否为32位文件

	/**
	 * 默认构造函数
	 */
	public MachDebugLineInfo()
	{
		// Sizes match the three fields the header pass reads: the 2-byte version, the 4-byte
		// initial length and the 8-byte extended length.
		this.shortByteArray		= new byte[Util.SHORT_BYTES_NUMBER];	// 读取数据用缓冲区
		this.intByteArray		= new byte[Util.INT_BYTES_NUMBER];		// 读取数据用缓冲区
		this.longByteArray		= new byte[Util.LONG_BYTES_NUMBER];		// 读取数据用缓冲区

		// Placeholders only; parseFile overwrites both from the section before any bytes are read.
		this.isLittleEndian		= true;	// 默认为小端序
		this.is32				= true;	// 默认为32位文件

		// -1 marks an index not yet assigned; nothing in this class sets it.
		this.index				= -1;
		this.tableOffset		= 0;
		this.tableSize			= 0;
		this.debugLineInfoEntryNumber		= 0;
		this.symtabEntryNumber			= 0;
		// printSection treats an empty table as a file with no line info.
		this.lineInfoTable		= new Vector<MachDebugLineInfoEntry.MachLineInfoEntry>();
		this.version			= 0;
	}

	/**
	 * 构造函数
	 * 
	 * @param dliSection 行号调试节点，来自符号表解析类获得的符号节区列表
	 * @param fileName 文件名
	 */
	public MachDebugLineInfo(MachSymtabInfoReader.Section dliSection, String fileName)
	{		
		// 默认构造
		this();

		// 解析
		parseFile(dliSection, fileName);
	}

	/**
	 * 解析文件
	 * 
	 * @param dliSection 行号调试节点，来自符号表解析类获得的符号节区列表
	 * @param fileName 文件名
	 * @return 解析是否成功，是则为true，否则为false
	 */
	public boolean parseFile(MachSymtabInfoReader.Section dliSection, String fileName)
	{
		// ---------------------------------------------------------------------
		// 参数判定
		// ---------------------------------------------------------------------
		boolean ret = false;
		// Returns false with all fields still at their defaults.
		if (dliSection == null || fileName == null)
		{
			return ret;
		}

		try
		{
			// ---------------------------------------------------------------------
			// 行号调试节区的起始偏移量与大小	
			// ---------------------------------------------------------------------
			this.isLittleEndian	= dliSection.isLittleEndian;		// 字节序是否为小端序
			// Byte order and word size are passed on to each entry parser, so they must be copied
			// before the loop.
			this.is32			= dliSection.is32;					// 是否为32位文件
			
			// The header pass skips to tableOffset and walks tableSize bytes, so both must be set
			// before it runs.
			this.tableOffset	= dliSection.offset;				// 行号调试节区的起始偏移量
			this.tableSize		= dliSection.size;					// 行号调试节区的大小

			// ---------------------------------------------------------------------
			// 检查行号调试节区的头部信息	
			// ---------------------------------------------------------------------
			ret = checkDebugLineInfoHeader(dliSection, fileName);
			// On failure the table stays empty, though debugLineInfoEntryNumber may already count
			// the units walked before the error.
			if (!ret)
			{
				return ret;
			}

			// ---------------------------------------------------------------------
			// 解析各个行号信息块
			// ---------------------------------------------------------------------
			// 行号信息块（不识别的版本号会沿用上一次的对象）
			MachDebugLineInfoEntry dlie = null;			

			// 文件偏移量
			long offset = this.tableOffset;

			// 解析行号调试区的每个行号信息块
			for (int i = 0; i < this.debugLineInfoEntryNumber; i++)
			{
				// ---------------------------------------------------------------------
				// 根据每个行号信息块的版本号，生成相应的行号信息块对象
				// ---------------------------------------------------------------------
				switch (this.version)
				{
				case VERSION_2:
					dlie = new MachDebugLineInfoEntry2();
					break;
				case VERSION_3:
					dlie = new MachDebugLineInfoEntry3();
					break;
				case VERSION_4:
					dlie = new MachDebugLineInfoEntry4();
					break;
				// With an unknown version such as 5, the first iteration finds dlie null and gets
				// a version 2 parser. Because version never changes inside the loop, later
				// iterations reuse that same object.
				default:
					break;
				}

				// 如果没有版本对应的行号信息块，设置为默认行号信息块
				if (dlie == null)
				{
					dlie = new MachDebugLineInfoEntry2();
				}

				// 设置行号信息块的字节序及是否为32位文件
				dlie.isLittleEndian = this.isLittleEndian;
				// Set before parsing because the entry reads its multi-byte fields with these
				// settings; after it, the offset advances by unitLength plus
				// dlie.unitLengthByteNumber to reach the next unit.
				dlie.is32 = this.is32;

				// ---------------------------------------------------------------------
				// 解析指定的行号信息块的信息
				// ---------------------------------------------------------------------
				dlie.parseFile(fileName, offset);

				// ---------------------------------------------------------------------
				// 添加到成员变量表中
				// ---------------------------------------------------------------------			
				// 添加到行号与地址对应表中
				this.lineInfoTable.addAll(dlie.lineInfoTable);

				// 更新偏移量至下一个行号信息块
				offset = offset + dlie.unitLength + dlie.unitLengthByteNumber;

				// 非法化行号调试节区的解析，跳出
				if (!ret)
				{
					return ret;
				}

				// 更新符号表的个数
				this.symtabEntryNumber += dlie.lineInfoTable.size();
			}

			// ---------------------------------------------------------------------
			// 根据每个行号信息块对应的偏移地址排序行号表
			// ---------------------------------------------------------------------
			Collections.sort(this.lineInfoTable, new Comparator<MachDebugLineInfoEntry.MachLineInfoEntry>()
			{
				@Override
				public int compare(MachDebugLineInfoEntry.MachLineInfoEntry arg0, MachDebugLineInfoEntry.MachLineInfoEntry arg1)
				{
					// Long.compare orders ascending without the overflow that subtracting two
					// addresses could cause. Collections.sort is stable, so rows with equal start
					// addresses keep their unit order.
					return Long.compare(arg0.startAddress, arg1.startAddress);
				}
			});

			// ---------------------------------------------------------------------
			// 设置解析是否成功
			// ---------------------------------------------------------------------
			ret = true;
		}
		catch (Exception e)
		{
			// Any exception, including one from an entry parser, makes the method return false,
			// leaving the rows of units already parsed in the table unsorted.
			System.out.println("行号调试信息节区解析错误，请检查！");
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 解析行号调试节区的头部信息
	 * 
	 * @param dliSection 行号调试节点，来自符号表解析类获得的符号节区列表
	 * @param fileName 文件名
	 * @return 是否获取成功
	 */
	private boolean checkDebugLineInfoHeader(MachSymtabInfoReader.Section dliSection, String fileName)
	{
		// ---------------------------------------------------------------------
		// 参数判定
		// ---------------------------------------------------------------------
		boolean ret = false;
		if (dliSection == null || fileName == null)
		{
			return ret;
		}

		// ---------------------------------------------------------------------
		// 获取同样文件读取句柄
		// ---------------------------------------------------------------------	
		BufferedInputStream dis = null;

		try
		{
			// ---------------------------------------------------------------------
			// 文件句柄获取
			// ---------------------------------------------------------------------			
			File file = new File(fileName);
			// Opens its own stream; entry parsers open the file again by name, so the two passes
			// share only the counters and the version.
			dis = new BufferedInputStream(new FileInputStream(file));  

			// 跳至行号调试节区起始偏移量处
			Util.skipBufferedInputStream(dis, this.tableOffset);

			// ---------------------------------------------------------------------
			// 循环读取各个行号信息块的数据	
			// ---------------------------------------------------------------------
			// 行号调试节区内容数据
			// 部分行号信息块的初始长度字段值为0xFFFFFFFF
			long unitLength			= 0;		// 该节区的长度
			// Counts bytes consumed after the length field, so the skip below lands exactly on the
			// next unit.
			long readSize			= 0;		// 读取到的字节大小（解析文件）
			long restSize = this.tableSize;		// 行号调试节区剩余字节数
			// Keeps only the low 32 bits of the size, e.g. 0x100000060 becomes 0x60.
			restSize = restSize & 0xFFFFFFFFL;

			// 循环每个行号信息块的大小
			while (restSize > 0)
			{
				// 读取字节数清零
				readSize = 0;

				// 读取初始长度字段值	
				dis.read(this.intByteArray);
				// The signed int result is widened and masked to an unsigned value, so bytes FF FF
				// FF FF give 0xFFFFFFFF rather than -1.
				unitLength = Util.byteArrayToInt(intByteArray, this.isLittleEndian);
				unitLength = unitLength & 0xFFFFFFFFL;
				// Example trace: a 0x60-byte section holding two units of length 0x2c goes 0x60,
				// 0x5c, 0x30, 0x2c, 0 and ends with two units counted, since unitLength excludes
				// the length field itself.
				restSize -= Util.INT_BYTES_NUMBER;

				// 若初始长度字段值为0xFFFFFFFF，则将其更改为8个字节处理
				if (0xFFFFFFFFL == unitLength)
				{
					// In the 64-bit DWARF form the 0xFFFFFFFF escape is followed by an 8-byte
					// length, which replaces the escape value.
					dis.read(this.longByteArray);
					unitLength = Util.byteArrayToLong(longByteArray, this.isLittleEndian);
					restSize -= Util.LONG_BYTES_NUMBER;
				}

				// 读取该段信息表的版本号（有可能该值存在于debug_info节区中）
				if (this.version == 0)
				{
					// Read only for the first unit; for later units readSize stays 0 and the skip
					// covers the whole unit, version included.
					dis.read(this.shortByteArray);
					this.version = Util.byteArrayToShort(shortByteArray, this.isLittleEndian);
					readSize += Util.SHORT_BYTES_NUMBER;
				}

				// -----------------------------------------------------------------------------------
				// 信息解析
				// -----------------------------------------------------------------------------------
				// 行号调试节区的行号信息块数目自增1
				this.debugLineInfoEntryNumber++;

				// 行号信息块剩余字节数自减
				restSize -= unitLength;

				// 将指针移至下一个行号信息块
				Util.skipBufferedInputStream(dis, unitLength - readSize);				
			}

			// ---------------------------------------------------------------------
			// 设置解析是否成功
			// ---------------------------------------------------------------------
			ret = true;
		}
		catch (IOException e)
		{
			// Both catches yield false, and the stream is still closed in finally.
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.out.println("行号头部信息解析错误，请检查！");
			e.printStackTrace();
		}
		finally
		{
			// ---------------------------------------------------------------------
			// 流关闭	
			// ---------------------------------------------------------------------
			if (dis != null)
			{
				// Close errors are only reported and do not change the result.
				try
				{
					dis.close();
				}
				catch (IOException e)
				{
					System.out.println("文件关闭失败，请检查！");
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * 输出节区内容至命令行
	 */
	public void printSection()
	{
		// 是否获取了行号信息
		if (this.lineInfoTable.size() == 0)
		{
			// Printed whenever no rows were collected, whether the parse failed or the section
			// held no rows.
			System.out.println("该ELF文件中不包含行号信息！");
			return;
		}

		// ---------------------------------------------------------------------
		// 输出行号信息头部信息	
		// ---------------------------------------------------------------------
		printHeader();

		// ---------------------------------------------------------------------
		// 输出行号信息表	
		// ---------------------------------------------------------------------
		printLineInfoTable();
	}

	/**
	 * 输出行号信息头部信息至命令行
	 */
	public void printHeader()
	{
		// ---------------------------------------------------------------------
		// 输出本节区的概述信息	
		// ---------------------------------------------------------------------
		System.out.println("行号调试节区 .debug_line 相关信息如下：");
		System.out.println("行号调试节区的大小为：" + this.tableSize  + "字节");
		// Offsets print as at least eight hex digits, e.g. offset 0x1000 and size 0x200 give start
		// 0x00001000 and end 0x00001200.
		System.out.printf("行号调试节区起始地址为：0x%08x\n", this.tableOffset);
		System.out.printf("行号调试节区结束地址为：0x%08x\n", this.tableOffset + this.tableSize);
		// This count comes from the header pass, not from the number of rows.
		System.out.printf("行号调试节区一共有：%d个行号信息块\n", this.debugLineInfoEntryNumber);
	}

	/**
	 * 进行行号信息表的输出
	 */
	public void printLineInfoTable()
	{
		// ---------------------------------------------------------------------
		// 初始化输出头部信息	
		// ---------------------------------------------------------------------
		System.out.println("行号调试节区 .debug_line 的行号信息如下：");
		
		// ---------------------------------------------------------------------
		// 循环输出行号信息表内容	
		// ---------------------------------------------------------------------
		for (int i = 0; i < this.lineInfoTable.size(); i++)
		{
			// ---------------------------------------------------------------------
			// 行号信息项
			// ---------------------------------------------------------------------			
			// 输出行号信息项的源文件、代码段及函数信息
			this.lineInfoTable.get(i).printPathName();

			// 输出行号信息项的行号地址信息
			this.lineInfoTable.get(i).printLineInfo();
		}
	}
}
