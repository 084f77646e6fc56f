/*
 * Parses a whole debug line section of a Mach-O file by splitting it into line-number units and
 * running a version-specific line program parser on each. parse first copies byte order, word
 * size, file offset and size from the section. readUnitHeaders then walks the section once to
 * count units and record the DWARF version of the first unit. Each unit is parsed from its own
 * offset and its rows are appended to lines; the combined list is then sorted by start address.
 * The counting pass must run first, because startOffset, unitCount and version come from it.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * 解析__DWARF段中的__debug_line调试.
 */
public final class LineInfoSectionParser
{
	/**
	 * Scratch buffers reused for every fixed-width read in readUnitHeaders.
	 */
	private byte[]  twoByteBuf  = new byte[2];
	private byte[]  fourByteBuf = new byte[4];
	private byte[]  eightByteBuf = new byte[8];
	private boolean littleEndian	= true;		// 字节序标志，为true时按小端序读取
	private boolean is32Bit		= true;		// 是否是32位

    public int sectionIndex = -1;
	public long startOffset	= 0;		// 调试信息起始位置
	public long sectionSize	= 0;		// 调试信息节区大小
	public int unitCount	= 0;		// 行号信息单元数
	public int lineCount	= 0;		// 行号信息行数
	public Vector<LineProgramParser.Symbol> lines = new Vector<LineProgramParser.Symbol>();	// 行号程序列表
    /**
     * DWARF version of the first unit. It stays 0 until readUnitHeaders reads it, and that one
     * value selects the parser for every unit.
     */
    public short version	= 0;

	// -------------------------------------------------------------------------
	// 解析行号调试信息程序，支持DWARF版本2-4
	// -------------------------------------------------------------------------
	public final boolean parse(MachCommandParser.Section dataSection, String exePath)
	{
		if (null == dataSection || null == exePath) {
			return false;
		}
		LineProgramParser program = null;
		boolean success	 = false;
		long offset		 = 0;

		try
		{
			littleEndian	 = dataSection.littleEndian;
			is32Bit		 = dataSection.is32Bit;
			startOffset = dataSection.offset;
			sectionSize = dataSection.size;
			success = readUnitHeaders(dataSection, exePath);
			if (!success) {
				return false;
			}

			offset = startOffset;

			for (int n = 0; n < unitCount; n++)
			{
				// Versions 2, 3 and 4 each pick their own parser. Any other version falls back to
				// the version 2 parser, which rejects a header whose version is not 2.
				switch (version) {
				case 2:
					program = new DwarfLineInfoParser();
					break;
				case 3:
					program = new DwarfLineParserV3();
					break;
				case 4:
					program = new DwarfLineParserV4();
					break;
				}
				if (null == program) {
					program = new DwarfLineInfoParser();
				}
				program.littleEndian = this.littleEndian;
				program.is32Bit	 = this.is32Bit;
				program.parse(exePath, offset);
				this.lines.addAll(program.symbols);
				// The next unit starts right after this one, at its length field plus unit_length.
				// For example, a unit with a 4-byte length field and unit_length 0x40 moves offset
				// forward by 0x44.
				offset += (program.unitLength + program.lengthFieldSize);

				if (!success) {
					return false;
				}

				lineCount += program.symbols.size();
			}

			// -----------------------------------------------------------------
			// 按代码地址重新排序。
			// -----------------------------------------------------------------
			Collections.sort(lines, new Comparator<LineProgramParser.Symbol>()
			{
				@Override
				public final int compare(LineProgramParser.Symbol a, LineProgramParser.Symbol b)
				{
					// Rows from all units are merged into one ascending order by startAddress;
					// Collections.sort is stable, so rows with equal addresses keep their unit
					// order.
					return Long.compare(a.startAddress, b.startAddress);
				}

			});
		}
		catch (Exception exc) {
			System.out.println("行号调试信息节区解析错误，请检查！");
			exc.printStackTrace();
			success = false;
		}

		return success;
	}

	// -------------------------------------------------------------------------
	// 读取行号调试信息的单元头
	// -------------------------------------------------------------------------
	private boolean readUnitHeaders(MachCommandParser.Section debugSection, String exePath)
	{
        if (null == debugSection || null == exePath) {
            return false;
        }
		BufferedInputStream file = null;
		boolean    success	 = false;
		long unitLength = 0;
		long offset	 = 0;
		long length	 = 0;

		try
		{
			File srcFile = new File(exePath);
			file = new BufferedInputStream(new FileInputStream(srcFile));

            BinaryUtil.skipBytes(file, startOffset);

			// Only the low 32 bits of the section size are used as the count of bytes left to
			// walk.
			length = sectionSize & 0x00000000FFFFFFFFL;
			while (length > 0) {
				// offset counts bytes read after the length field, so unitLength - offset lands
				// on the next unit.
				offset = 0;
				file.read(fourByteBuf);
				unitLength = BinaryUtil.readInt(fourByteBuf, littleEndian) & 0x00000000FFFFFFFFL;
				length -= 4;

	            if (0x00000000FFFFFFFFL == unitLength) {
                    // unit_length then counts from after the 8-byte length, so offset stays 0.
                    file.read(eightByteBuf);
                    unitLength = BinaryUtil.readLong(eightByteBuf, littleEndian);
                    length -= 8;
	            }
				// The version is read only for the first unit. For later units nothing past the
				// length is read, so offset stays 0 and the full unit_length is skipped.
				if (0 == version) {
					file.read(twoByteBuf);
					version = BinaryUtil.readShort(twoByteBuf, littleEndian);
					offset += 2;
				}

                ++unitCount;
                // Example: a 0x100-byte section holding units with 4-byte length fields and
                // unit_length 0x7C loses 0x80 per unit, ends after two passes and yields unitCount
                // 2.
                length -= unitLength;
                BinaryUtil.skipBytes(file, unitLength - offset);	// 跳过当前单元，继续下一个
            }
			success = true;
		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
			success = false;
    	} catch (Exception e) {
    		System.out.println("行号头部信息解析错误，请检查！");
    		e.printStackTrace();
    		success = false;
		} finally {
			if (null != file) {
				try {
					file.close();
				} catch (IOException e) {
					System.out.println("文件关闭失败，请检查！");
					e.printStackTrace();
				}
			}
		}
		return success;
	}
}
