/*
 * Reads the Mach-O symbol table (nlist entries) of one file and turns the section-defined symbols
 * into address ranges. parse loads the string table through symbolNames, seeks to symoff and reads
 * nsyms fixed-size entries, keeping those whose type passes the filter in readEntry. The kept
 * entries are sorted by address. computeEndAddresses then gives each one an end address from the
 * next symbol or from its section's end, and drops symbols lying below their section start. The
 * inner SymtabEntry reads through the outer fields is32Bit, littleEndian and symbolNames, so parse
 * sets these before any entry is read.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public final class MachSymtabParser
{
	private MachStringTable symbolNames = new MachStringTable();
	private boolean is32Bit = true;		// 是否是32位文件
	private boolean littleEndian = true;	// 字节序标志，为true时按小端序读取

	/**
	 * Number of entries left after filtering and range fixing; it is set at the end of parse.
	 */
	public long entryCount = 0;
	public Vector<SymtabEntry> entries = new Vector<SymtabEntry>();

	public final class SymtabEntry
	{
		public String name 	= null;
		public long nameOffset	= 0;
		public int type = 0;
		public int sectionIndex = 0;
		public int desc = 0;		// 16位描述字段
		public long value = 0;
		public long endAddress = 0;	// 函数结束地址

		// -----------------------------------------------------------------
		// 读取一个符号表项
		// -----------------------------------------------------------------
		private boolean readEntry(BufferedInputStream file)
		{
			// Reads one nlist record: a 4-byte string table offset, a 1-byte type, a 1-byte
			// section number, a 2-byte desc, then a value of 4 bytes in 32-bit files or 8 bytes in
			// 64-bit ones. Each call therefore consumes 12 or 16 bytes, whether or not the entry
			// is kept.
			if (null == file) {
				return false;
			}
			try
			{
				byte[] fourByteBuf	 = new byte[4];
				byte[] twoByteBuf	 = new byte[2];
				byte[] eightByteBuf = new byte[8];

				file.read(fourByteBuf);
				this.nameOffset = BinaryUtil.readInt(fourByteBuf, littleEndian) & 0xFFFFFFFF;
				// The name is resolved at once, so symbolNames must already be loaded.
				this.name = symbolNames.getString(this.nameOffset);

				this.type = file.read() & 0xFF;		// 转换成非负数
				this.sectionIndex = file.read() & 0xFF;
				file.read(twoByteBuf);
				this.desc = BinaryUtil.readShort(twoByteBuf, littleEndian) & 0x0000FFFF;
				if (is32Bit) {
					file.read(fourByteBuf);
					this.value = BinaryUtil.readInt(fourByteBuf, littleEndian) & 0xFFFFFFFF;
				} else {
					file.read(eightByteBuf);
					this.value = BinaryUtil.readLong(eightByteBuf, littleEndian);
				}

				// 只保留定义在某个段中的符号 (N_SECT)
				if (0x0E == (this.type & 0x0E)) {
					// An entry is kept only when all three bits of 0x0E are set in its type, as in
					// 0x0E or 0x0F. Types such as 0x00 or 0x01 return false, and the caller drops
					// those entries.
					return true;
				}

				return false;
			}
			catch (Exception exc)
			{
				System.err.println("[SymtabEntry]符号解析失败!");
				exc.printStackTrace();
				return false;
			}
		}
	}

	// ========================================================================
	// 解析符号表
	// ========================================================================
	public final boolean parse(MachCommandParser.SymtabCommand symtabCmd, Vector<MachCommandParser.Section> sectionList, String srcFile)
	{
		if (null == symtabCmd || null == srcFile) {
			return false;
		}
		try
		{
			is32Bit = symtabCmd.is32Bit;
			littleEndian = symtabCmd.littleEndian;
			// Names are resolved while entries are read, so the string table must load first; if
			// loading fails, parse aborts before reading any entry.
			if (!symbolNames.load(symtabCmd, srcFile)) {
				return false;
			}
			BufferedInputStream file;
			try
			{
				file = new BufferedInputStream(new FileInputStream(srcFile));

				// symoff is an absolute file offset, so the stream skips to it from the start of
				// the file.
				BinaryUtil.skipBytes(file, symtabCmd.symoff);
				SymtabEntry entry			= null;

				for (int n = 0; n < symtabCmd.nsyms; n++)
				{
					entry = new SymtabEntry();
					// A rejected entry has still advanced the stream, so the next read stays
					// aligned on a record boundary.
					if (entry.readEntry(file)) {
						entries.add(entry);
					}
				}

				// -----------------------------------------------------------------
				// 按符号地址排序
				// -----------------------------------------------------------------
				Collections.sort(entries, new Comparator<SymtabEntry>() {
					@Override
					public final int compare(SymtabEntry a, SymtabEntry b) {
						// Sorting by value puts the symbols in address order, which
						// computeEndAddresses relies on when it takes the next symbol's value as
						// an end.
						return Long.compare(a.value, b.value);
					}
				});

				// -----------------------------------------------------------------
				// 修正每个符号的地址范围
				// -----------------------------------------------------------------
				computeEndAddresses(sectionList);
				entryCount = entries.size();
			}
			catch (Exception exc)
			{
				System.err.println("[MachSymtabParser]文件打开失败!");
				exc.printStackTrace();
				return false;
			}
			file.close();
		}
		catch (Exception exc)
		{
			System.err.println("[MachSymtabParser]符号表解析失败!");
			exc.printStackTrace();
			return false;
		}

		return true;
	}

	// -----------------------------------------------------------------
	// 修正每个符号的地址范围
	// -----------------------------------------------------------------
	private void computeEndAddresses(Vector<MachCommandParser.Section> sectionList)
	{
		MachCommandParser.Section section = null;
		// The bound is re-read on each pass, so removals shrink it, and the last entry is handled
		// after the loop. sectionIndex is 1-based, hence the -1.
		for (int n = 0; n < entries.size() - 1; n++)
		{
			section = sectionList.get(entries.get(n).sectionIndex - 1);

			// 此符号地址在无效段中, 删除
			if (entries.get(n).value < section.addr)
			{
				// After a removal the next entry slides into index n, so n is decremented to
				// examine that entry on the next pass.
				entries.remove(n);
				--n;
				continue;
			}

			// 下一个entry可能不在同一section中
			if (entries.get(n).sectionIndex != entries.get(n+1).sectionIndex) {
				entries.get(n).endAddress = section.addr + section.size;
			} else {
				entries.get(n).endAddress = entries.get(n+1).value;
			}
		}
		// The last entry ends with its own section.
		if (!entries.isEmpty()) {
			section = sectionList.get(entries.lastElement().sectionIndex - 1);
			entries.lastElement().endAddress = section.addr + section.size;
		}
	}
}
