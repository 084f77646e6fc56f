package com.tencent.bugly.elfparser.section.header;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * 节区头部表项
 */
public class ElfSectionHeader {

	public int indexOfTable = -1;

	public int nameIndex = -1;			/* sh_name，节区名字符串节区的索引 */
	public String sectionName = "";		/* 节区名，由节头表命名 */
	public long sectionType = 0;		/* sh_type */
	public long sectionAddress = 0;		/* sh_addr，运行时虚拟地址 */
	public long sectionOffset = 0;		/* sh_offset，节区的文件偏移 */
	public long sectionSize = 0;		/* sh_size */
	public long entryFixSize = 0;		/* sh_entsize，表项固定大小，如.symtab */

	/**
	 * Set these before parseFile. The table never sets is32, so it stays true and entries are
	 * read as ELF32.
	 */
	public boolean isLittleEndian = true;
	public boolean is32 = true;

	public ElfSectionHeader() {
	}

	/**
	 * Reads exactly one entry from the stream's current position and leaves the stream open, so
	 * the table can read the entries back to back. An ELF32 entry is 40 bytes: name, type,
	 * flags, addr, offset, size, link, info, addralign and entsize, 4 bytes each. In ELF64,
	 * flags, addr, offset, size, addralign and entsize are 8 bytes, 64 in all.
	 */
	public boolean parseFile(BufferedInputStream dis, int index) {
		boolean ret = false;
		if (dis == null) {
			return ret;
		}

		try {
			this.indexOfTable = index;

			byte[] intByteArray = new byte[4];
			byte[] addrByteArray = new byte[this.is32 ? 4 : 8];

			dis.read(intByteArray);
			this.nameIndex = Util.byteArrayToInt(intByteArray, this.isLittleEndian);

			dis.read(intByteArray);
			this.sectionType = Util.byteArrayToLong(intByteArray, this.isLittleEndian);

			// sh_flags is not needed
			Util.skipBufferedInputStream(dis, addrByteArray.length);

			dis.read(addrByteArray);
			this.sectionAddress = Util.byteArrayToLong(addrByteArray, this.isLittleEndian);

			dis.read(addrByteArray);
			this.sectionOffset = Util.byteArrayToLong(addrByteArray, this.isLittleEndian);

			dis.read(addrByteArray);
			this.sectionSize = Util.byteArrayToLong(addrByteArray, this.isLittleEndian);

			// sh_link, sh_info and sh_addralign are not needed
			Util.skipBufferedInputStream(dis, 4 + 4 + addrByteArray.length);

			dis.read(addrByteArray);
			this.entryFixSize = Util.byteArrayToLong(addrByteArray, this.isLittleEndian);

			ret = true;
		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("节区头部解析错误，请检查！");
			e.printStackTrace();
		}

		return ret;
	}

	public void setSectionName(String name) {
		this.sectionName = (name == null) ? "" : name;
	}

	public void printHeader() {
		// Columns are index, name, type, address, offset, size and entry size.
		System.out.printf("[%2d] ", indexOfTable);
		System.out.printf("%-20s ", sectionName);
		System.out.printf("%8x ", sectionType);
		System.out.printf("%08x ", sectionAddress);
		System.out.printf("%06x ", sectionOffset);
		System.out.printf("%06x ", sectionSize);
		System.out.printf("%02x\n", entryFixSize);
	}
}
