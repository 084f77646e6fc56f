/*
 * Finds the .debug_line section through the section header table, counts the line-number units in
 * it by walking their length fields, then parses each unit with a version-specific entry parser.
 * All rows are merged into one table sorted by start address. parseFile drives the steps in a
 * fixed order: findDebugLineSection sets sectionHeader and index, then checkDebugLineInfoHeader
 * fills version, is32Bit and debugLineInfoEntryNumber, and only then does the unit loop start
 * reading at tableOffset. The version read from the first unit picks the parser for every unit,
 * and the print methods report whatever was parsed.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class DebugLineInfo {
	//掩码常量
	protected static final long FIX_LEB128 = 0x7fL;
	protected static final long FIX_UBYTE = 0xffL;
	protected static final long FIX_USHORT = 0xffffL;
	protected static final long FIX_UINT = 0xffffffffL;
	//DWARF 版本号
	private final static short VERSION_2 = 2;
	private final static short VERSION_3 = 3;
	private final static short VERSION_4 = 4;
	//保存字节数组变量
	private byte[] shortByteArray = new byte[2];
	private byte[] intByteArray = new byte[4];
	private byte[] longByteArray = new byte[8];
	//辅助信息
	public boolean is32Bit = true;
	//行号信息包括头(header)部分和行号信息块(line number information blocks)部分
	public int index = -1;
	public ElfSectionHeader sectionHeader = null;
	public long tableOffset = 0;
	public long tableSize = 0;
	//行号信息(line number information)的个数
	public int debugLineInfoEntryNumber = 0;
	public int symtabEntryNumber = 0;
	public Vector<DebugLineInfoEntry.LineInfoEntry> lineInfoTable = new Vector<DebugLineInfoEntry.LineInfoEntry>();
	public short version = 0;
	//需要注意的是.debug_line与其他节区不一样，.debug_line是一个或多个行号信息(line number information)块的序列
	//行号信息块包括头和表两部分
	//如果前 32 位为 0xffffffff，说明其后 64 位为行号信息块的大小;
	//否则前 32 位即为行号信息块的大小
	//注意这个大小不包括长度字段本身
	private static final String DEBUG_LINE_NAME = ".debug_line";

	public DebugLineInfo(){

	}

	/**
	 * Parsing starts at once and the boolean result is dropped, so callers must check
	 * sectionHeader or lineInfoTable to tell whether it worked.
	 */
	public DebugLineInfo(ElfSectionHeaderTable sht, String fileName){
		parseFile(sht, fileName);
	}

	/**
	 * Returns false on null arguments, a missing section, a failed header walk, an unsupported
	 * version or any exception; lineInfoTable may already hold rows when a later step fails.
	 */
	public boolean parseFile(ElfSectionHeaderTable sht, String fileName){
		boolean ret=false;
		if(sht == null || fileName == null){
			return ret;
		}
		try{
			ret = findDebugLineSection(sht);
			if(!ret){
				return ret;
			}

			tableOffset = sectionHeader.sectionOffset;
			tableSize = sectionHeader.sectionSize;
			ret = checkDebugLineInfoHeader(sectionHeader, fileName);
			if(!ret){
				return ret;
			}

			DebugLineInfoEntry entry=null;
			// offset always points at the length field of the next unit to parse.
			long offset = tableOffset;
			for(int i=0; i<debugLineInfoEntryNumber; i++){
				switch(version){
					case VERSION_2:
						entry = new DebugLineInfoEntry2();
						break;
					case VERSION_3:
						entry = new DebugLineInfoEntry3();
						break;
					case VERSION_4:
						entry = new DebugLineInfoEntry4();
						break;
					default:
						return false;
				}
				entry.parseFile(fileName, offset);
				lineInfoTable.addAll(entry.lineInfoTable);
				// unitLength does not count the length field itself, so that field's size is
				// added. For example, a unit at 0x2000 with unitLength 0x100 and a 4-byte length
				// field is followed by the next unit at 0x2104.
				offset = offset + entry.unitLength + entry.unitLengthByteNumber;
				if(!ret){
					return ret;
				}
				this.symtabEntryNumber = this.symtabEntryNumber + entry.lineInfoTable.size();
			}

			// Rows from all units are put into one address order. Collections.sort is stable, so
			// rows with equal start addresses keep their unit order.
			Collections.sort(lineInfoTable, new Comparator<DebugLineInfoEntry.LineInfoEntry>()
					{
						public int compare(DebugLineInfoEntry.LineInfoEntry arg0, DebugLineInfoEntry.LineInfoEntry arg1) {
							return Long.compare(arg0.startAddress, arg1.startAddress);
						}
					}
			);

			ret = true;
		}catch(Exception e){
			System.out.println("行号调试信息节区解析错误，请检查！");
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	//要检查并跳过行号头部节区
	private boolean checkDebugLineInfoHeader(ElfSectionHeader sht,String fileName){
		// Only counts units and reads the version; it opens and closes its own stream, separate
		// from the parsers.
		boolean ret = false;
		//如果传递过来的节头信息或者文件名出错就返回失败
		if(sht == null || fileName == null){
			return ret;
		}
		BufferedInputStream dis = null;
		try{
			File file = new File(fileName);
			dis = new BufferedInputStream(new FileInputStream(file));
			Util.skipBufferedInputStream(dis, tableOffset);

			//计算行号调试信息节区所包含的行号信息的个数
			long restSize = tableSize & 0xffffffffL;
			long readSize = 0;
			while(restSize > 0){
				readSize = 0;
				dis.read(intByteArray);
				long unitLength = Util.byteArrayToInt(intByteArray) & 0xffffffffL;
				restSize = restSize - 4;
				// An all-ones 32-bit length marks the 64-bit format, where the real length follows
				// in 8 bytes; is32Bit then stays false for the whole object.
				if(0xffffffffL == unitLength){
					//64位格式的 unit_length：
					//四个字节的0xffffffff+八个字节的长度
					is32Bit = false;
					dis.read(longByteArray);
					unitLength = Util.byteArrayToLong(longByteArray);
					restSize = restSize - 8;
				}
				//只能读一次，需要判断一下
				if(version == 0){
					dis.read(shortByteArray);
					version = Util.byteArrayToShort(shortByteArray);
					readSize = readSize + 2;
				}
				//这个跳统一在64位32位调试信息处理之后一次跳
				debugLineInfoEntryNumber ++ ;
				//size的计算已调试信息起始大小和长度值本身所占空间为基准
				restSize = restSize - unitLength;
				Util.skipBufferedInputStream(dis, unitLength - readSize);
			}
			ret = true;
		}catch(IOException e){
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		}catch(Exception e){
			System.out.println("行号头部信息解析错误，请检查！");
			e.printStackTrace();
		}finally{
			if(null != dis){
				try{
					dis.close();
				}catch(IOException e){
					System.out.println("文件关闭失败，请检查！");
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	private boolean findDebugLineSection(ElfSectionHeaderTable sht){
		boolean ret = false;
		if(sht == null){
			return ret;
		}
		// The first section whose name matches wins; index is its position in the header table.
		for(int i = 0; i < sht.entryNumber; i++){
			if(sht.sectionHeaderTable[i].sectionName.equals(DEBUG_LINE_NAME)){
				sectionHeader = sht.sectionHeaderTable[i];
				index = i;
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Without a found section only a notice is printed, so this is safe to call even after a
	 * failed parse.
	 */
	public void printSection(){
		if(null == sectionHeader){
			System.out.println("该ELF文件中不包含行号信息！");
			return;
		}
		printHeader();
		printLineInfoTable();
	}

	public void printHeader(){
		System.out.println("行号调试节区 .debug_line 相关信息如下：");
		System.out.println("行号调试节区的大小为：" + tableSize + "字节");
		System.out.printf("行号调试节区起始地址为：0x%08x\n", tableOffset);
		System.out.printf("行号调试节区结束地址为：0x%08x\n", tableOffset + tableSize);
		System.out.printf("行号调试节区一共有：%d个行号信息块\n", debugLineInfoEntryNumber);
	}

	public void printLineInfoTable(){
		System.out.println("行号调试节区 .debug_line 的行号信息如下：");
		for(int i = 0; i < lineInfoTable.size(); i++){
			lineInfoTable.get(i).printPathName();
			lineInfoTable.get(i).printLineInfo();
		}
	}

}
