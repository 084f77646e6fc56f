/*
 * Reads an ELF file's section header table into an array of ElfSectionHeader objects, taking the
 * table offset, entry count and entry size from an already parsed ElfHeader. parseFile must run
 * first. nameSectionTable then gives each header a name from a section name table, and
 * printHeaderTable prints every entry below a heading.
 */
package com.tencent.bugly.elfparser.section.header;

import com.tencent.bugly.elfparser.Util;
import com.tencent.bugly.elfparser.header.ElfHeader;
import com.tencent.bugly.elfparser.section.ElfSectionNameTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ElfSectionHeaderTable
{
	private static final String PREFIX = "\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 Section Header Table \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
	
    public long tableOffset = 0;
    public int tableSize = 0;
    
    public int entryNumber = 0;
    public int entrySize = 0;

    public ElfSectionHeader[] sectionHeaderTable = null; // 节区头部表

    public ElfSectionHeaderTable() {
    }

    /* 构造函数 */
    public ElfSectionHeaderTable(ElfHeader eh, String fileName) {
        parseFile(eh, fileName);
    }
    
	/**
	 * Returns false at once on a null argument, leaving every field unchanged; otherwise it
	 * returns true once the loop finishes. The stream is closed in finally on every path after it
	 * is opened.
	 */
	public boolean parseFile(ElfHeader eh, String fileName) {
		boolean ret = false;
		if (eh == null || fileName == null) {
			return ret;
		}
		
		BufferedInputStream dis = null;
		try {
			tableOffset = eh.shtOffset;
			entryNumber = eh.shtEntryNumber;
			entrySize = eh.shtEntrySize;
			// The read loop below does not use this value; it reads entries back to back from one
			// stream.
			tableSize = entryNumber * entrySize;

			File file = new File(fileName);
			dis = new BufferedInputStream(new FileInputStream(file));
			// Moves to the start of the table so that each header's parseFile continues where the
			// previous one stopped.
			Util.skipBufferedInputStream(dis, tableOffset);

			sectionHeaderTable = new ElfSectionHeader[entryNumber];
			for (int i = 0; i < entryNumber; i++) {
				sectionHeaderTable[i] = new ElfSectionHeader();
				// Each header needs the file's byte order before it parses its fields.
				sectionHeaderTable[i].isLittleEndian = eh.isLittleEndian;
				sectionHeaderTable[i].parseFile(dis, i);
			}
			ret = true;
		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("节区头部表解析错误，请检查！");
			e.printStackTrace();
		} finally {
			if(dis != null) {
				try {
					dis.close();
				} catch(IOException e) {
					System.out.println("文件关闭失败，请检查！");
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	public void nameSectionTable(ElfSectionNameTable snt) {
		if (snt == null) {
			return;
		}
		
		try {
			// An exception, such as from an array that was never created, stops naming at that
			// entry; earlier entries keep their names.
			for (int i = 0; i < entryNumber; i++) {
				String name = snt.getName(sectionHeaderTable[i].nameIndex);
				sectionHeaderTable[i].setSectionName(name);
			}
		} catch (Exception e) {
			System.out.println("命名节区名错误，请检查！");
			e.printStackTrace();
		}
	}
	
	public void printHeaderTable() {
		System.out.println(PREFIX);
		// This method has no catch, so calling it with a non-zero entryNumber but no array throws.
		for (int i = 0; i < entryNumber; i++) {
			sectionHeaderTable[i].printHeader();
		}
	}

}
