/*
 * Loads the section holding section names into memory and returns names by byte offset into it.
 * parseFile picks the header at the name-table index given by the ELF header, skips to that
 * section's file offset and reads its size in bytes. getName then reads the NUL-terminated run of
 * bytes starting at the given offset, so parseFile must succeed before any name lookup.
 */
package com.tencent.bugly.elfparser.section;

import com.tencent.bugly.elfparser.Util;
import com.tencent.bugly.elfparser.header.ElfHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ElfSectionNameTable {
	public long tableOffset = 0l;
	public int tableSize = 0;
	public ElfSectionHeader sectionHeader = null;
	
	private byte[] nameTable = null;
	
	public ElfSectionNameTable() {
		
	}
	
	public ElfSectionNameTable(ElfHeader eh, ElfSectionHeaderTable sht, String fileName) {
		parseFile(eh, sht, fileName);
	}
	
	/**
	 * 解析节区名字符串节区
	 * @param eh ELF文件头
	 * @param sht 节头表
	 * @param fileName 文件名
	 * @return 解析是否成功
	 */
	public boolean parseFile(ElfHeader eh, ElfSectionHeaderTable sht, String fileName) {

    	boolean ret = false;


    	BufferedInputStream dis = null;

    	try {
    		File file = new File(fileName);

			dis = new BufferedInputStream(new FileInputStream(file));

			// An index outside the header table throws, is caught by the general handler below,
			// and parseFile returns false.
			sectionHeader = sht.sectionHeaderTable[eh.indexOfShtNameTable];
			
			tableOffset = sectionHeader.sectionOffset;
			// The 64-bit section size is truncated to int to size the buffer.
			tableSize = (int)sectionHeader.sectionSize;
			
			nameTable = new byte[tableSize];
			
			// 定位文件指针到节区名字符串节区
			Util.skipBufferedInputStream(dis, tableOffset);
			// 读取节区名字符串节区
			dis.read(nameTable);
			
			ret = true;

		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("节区名字符串表解析错误，请检查！");
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					System.out.println("文件关闭失败，请检查！");
					e.printStackTrace();
				}
			}
		}
    	
    	return ret;
	}
	
	/**
	 * 获取表中偏移index处字符串的长度
	 * @param index 字符串在表中的偏移
	 * @return 该字符串的长度
	 */
	private int getNameLength(int index) {
		int nameLength = 0;

		try {

			// Counting stops at the first NUL or at the table end; an offset at or past tableSize
			// gives length 0, and a negative one throws, is caught and also gives 0.
			for (int i = index; i < tableSize; i++) {
				if (nameTable[i] != 0) {
					nameLength++;
				} else {
					break;
				}
			}

		} catch (Exception e) {
			System.out.println("获取“节区名字符串节区”字符串长度错误，请检查！");
			e.printStackTrace();
		}

		return nameLength;
	}
	

	/**
     * 获取表中偏移index处字符串的字符数组
     * @param index 字符串在表中的偏移
     * @return 字符数组
     */
	public char[] getNameCharArray(int index) {
		int nameLength = getNameLength(index);
		char[] ret = new char[nameLength];

		try {

			for (int i = 0; i < nameLength; i++) {
				// Bytes are cast straight to char, so only ASCII names come through unchanged.
				ret[i] = (char) nameTable[index + i];
			}

		} catch (Exception e) {
			System.out.println("getNameCharArray错误，请检查！");
			e.printStackTrace();
			return ret;
		}

		return ret;
	}


	/**
     * 获取表中偏移index处的字符串
     * @param index 字符串在表中的偏移
     * @return 字符串
     */
	public String getName(int index) {
		// For a table holding 00 '.' 't' 'e' 'x' 't' 00, offset 1 gives length 5 and returns
		// ".text"; offset 0 returns "".
		char[] nameCharArray = getNameCharArray(index);
		
		return String.valueOf(nameCharArray);
	}
	
}
