/*
 * Loads the symbol string table located by strOff and strSize of a symtab load command into
 * memory, then returns NUL-terminated strings from it by byte offset. parseFile must succeed
 * before getString is called, since getString reads stringTable directly.
 */
package com.tencent.bugly.machparser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class MachStringTable {
	private byte[] stringTable = null;

	public boolean parseFile(MachSymtabInfoReader.SymtabCommand symtabCommand, String fileName) {
		if ((symtabCommand == null) || (fileName == null)) {
			return false;
		}
		try {
			long fileLength = new File(fileName).length();
			// The size test is written as strSize > fileLength - strOff so the check cannot
			// overflow; example: a 1000-byte file with strOff 900 and strSize 200 fails because
			// 200 > 100.
			if ((symtabCommand.strOff < 0) || (symtabCommand.strSize < 0)
					|| (symtabCommand.strOff > fileLength)
					|| (symtabCommand.strSize > fileLength - symtabCommand.strOff)) {
				System.err.println("[MachStringTable]符号表字符串表大小无效!");
				return false;
			}

			BufferedInputStream fileReader = null;
			try {
				fileReader = new BufferedInputStream(
						new FileInputStream(fileName));
			} catch (Exception e) {
				System.err.println("[MachStringTable]文件打开失败!");
				e.printStackTrace();
				return false;
			}

			try {
				Util.skipBufferedInputStream(fileReader, symtabCommand.strOff);
				this.stringTable = new byte[(int) symtabCommand.strSize];

				fileReader.read(this.stringTable);
			} finally {
				// Closing in finally releases the stream even when the skip or read throws; the
				// outer catch then reports the failure.
				fileReader.close();
			}
		} catch (Exception e) {
			System.err.println("[MachStringTable]符号表字符串表解析失败!");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public String getString(long offset) {
		// An offset inside the table reads up to the next NUL byte or the end of the table,
		// whichever comes first; an offset at or past the end returns null.
		if (offset >= this.stringTable.length) {
			System.err.println("[MachStringTable]获取符号字符串失败：超过长度！");
			return null;
		}
		StringBuilder sb = new StringBuilder();

		// Strings in the table are NUL-terminated
		for (int i = (int) offset; (i < this.stringTable.length) && (this.stringTable[i] != 0); i++) {
			sb.append((char) this.stringTable[i]);
		}
		return sb.toString();
	}
}
