package com.tencent.bugly.elfparser.header;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * ELF文件头。Only the fields the section parsers need are kept: class, byte order, file type and
 * where the section header table lies.
 */
public class ElfHeader {
	private static final String PREFIX = "\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 ELF Header \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
	private static final byte[] ELF_MAGIC = { 0x7F, 'E', 'L', 'F' };

	public boolean isElf = false;
	public boolean is32 = true;
	public boolean isLittleEndian = true;

	public String fileTypeString = null;

	public long shtOffset = 0L;			/* e_shoff，节区头部表的文件偏移 */
	public int shtEntrySize = 0;		/* e_shentsize */
	public int shtEntryNumber = 0;		/* e_shnum */
	public int indexOfShtNameTable = 0;	/* e_shstrndx，节区名字符串节区的索引 */

	// 文件类型
	private static HashMap<Integer, String> fileTypeTable = new HashMap<Integer, String>();

	static {
		fileTypeTable.put(0, "NONE");
		fileTypeTable.put(1, "REL");
		fileTypeTable.put(2, "EXEC");
		fileTypeTable.put(3, "DYN");
		fileTypeTable.put(4, "CORE");
	}

	/**
	 * Reads the header from offset 0. Returns false for a null name, a file that does not start
	 * with 7F 'E' 'L' 'F' (isElf stays false) or a read error. Byte 4 gives the class (1 is
	 * ELF32) and byte 5 the byte order (1 is little endian); every later field is read in that
	 * order. ELF64 entry, program header and section header offsets are 8 bytes, so e_shoff
	 * sits at 40 instead of 32 and e_shentsize at 58 instead of 46.
	 */
	public boolean parseFile(String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			BufferedInputStream fileReader = new BufferedInputStream(new FileInputStream(fileName));

			byte[] identByteArray = new byte[16];
			byte[] shortByteArray = new byte[2];
			byte[] addrByteArray = null;

			fileReader.read(identByteArray);
			for (int i = 0; i < ELF_MAGIC.length; i++) {
				if (identByteArray[i] != ELF_MAGIC[i]) {
					this.isElf = false;
					fileReader.close();
					return false;
				}
			}
			this.isElf = true;
			this.is32 = (identByteArray[4] == 1);
			this.isLittleEndian = (identByteArray[5] == 1);
			addrByteArray = new byte[this.is32 ? 4 : 8];

			fileReader.read(shortByteArray);
			this.fileTypeString = fileTypeTable.get(Util.byteArrayToShort(shortByteArray, this.isLittleEndian) & 0xFFFF);
			if (this.fileTypeString == null) {
				this.fileTypeString = "UNKNOWN";
			}

			// e_machine, e_version, e_entry and e_phoff are not needed
			Util.skipBufferedInputStream(fileReader, 2 + 4 + 2 * addrByteArray.length);

			fileReader.read(addrByteArray);
			this.shtOffset = Util.byteArrayToLong(addrByteArray, this.isLittleEndian);

			// e_flags, e_ehsize, e_phentsize and e_phnum are not needed
			Util.skipBufferedInputStream(fileReader, 4 + 2 + 2 + 2);

			fileReader.read(shortByteArray);
			this.shtEntrySize = Util.byteArrayToShort(shortByteArray, this.isLittleEndian) & 0xFFFF;

			fileReader.read(shortByteArray);
			this.shtEntryNumber = Util.byteArrayToShort(shortByteArray, this.isLittleEndian) & 0xFFFF;

			fileReader.read(shortByteArray);
			this.indexOfShtNameTable = Util.byteArrayToShort(shortByteArray, this.isLittleEndian) & 0xFFFF;

			fileReader.close();
		} catch (Exception e) {
			System.err.println("[ElfHeader]头部解析失败!");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void printHeader() {
		System.out.println(PREFIX);
		System.out.println("Class:                 " + (this.is32 ? "ELF32" : "ELF64"));
		System.out.println("Data:                  " + (this.isLittleEndian ? "little endian" : "big endian"));
		System.out.println("Type:                  " + this.fileTypeString);
		System.out.printf("Section header offset: 0x%x\n", this.shtOffset);
		System.out.println("Section header size:   " + this.shtEntrySize);
		System.out.println("Section header number: " + this.shtEntryNumber);
		System.out.println("Section name index:    " + this.indexOfShtNameTable);
	}
}
