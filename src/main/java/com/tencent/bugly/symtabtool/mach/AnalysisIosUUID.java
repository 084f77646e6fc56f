/*
 * Reads a Mach-O file from a stream and returns the UUID of each slice, keyed by the name
 * MachParser builds from the header's CPU type and subtype. The file can be a single image or a
 * FAT container of several slices. getIosUuid reads the first four bytes and matches their raw hex
 * against the magic constants. It then either parses one header or walks the FAT slice table. For
 * each header it decodes integers in the byte order the magic implies, reads the whole
 * load-command block through readBytes and passes it to getUuidFromLoadCommands. A running byte
 * count serves as the stream position for skipping forward to slice offsets, and the stream is
 * closed in a finally block.
 */
package com.tencent.bugly.symtabtool.mach;

import com.tencent.bugly.machparser.MachParser;
import com.tencent.bugly.symtabtool.proguard.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AnalysisIosUUID {

	/**
	 * Each magic constant is the hex of the first four bytes in file order, so every format has
	 * two spellings, and the byte-swapped one marks a file written in the other byte order.
	 */
	private static String FAT_HEADER_MAGIC_BIG_ENDIAN = "CAFEBABE";// big-endian
																															// FAT
																															// Header
	private static String FAT_HEADER_MAGIC_LITTLE_ENDIAN = "BEBAFECA";// little-endian
																																		// FAT
																																		// Header

	private static String MAGIC_HEADER_BIG_ENDIAN = "FEEDFACE";// big_endian
	private static String MAGIC_HEADER_LITTLE_ENDIAN = "CEFAEDFE";// little_endian
																																// Magic
																																// Header

	private static int FAT_HEADER_ARCH_SIZE = 5 * 4;// fat_arch size

	/**
	 * Header size including the magic word; code that has already consumed the magic reads four
	 * bytes fewer.
	 */
	private static int ARCH_HEADER_SIZE = 7 * 4;// mach_header_32

	private static int UUID_COMMAND_LENGTH = 24;// UUID命令的长度（包含了加载命令和加载命令大小）
	private static int UUID_COMMAND = 0x1B;// UUID Command

  private static String MAGIC_HEADER_BIG_ENDIAN_64 = "FEEDFACF";
  private static String MAGIC_HEADER_LITTLE_ENDIAN_64 = "CFFAEDFE";
  
  /**
   * The 64-bit header is one word longer, and the load commands start right after it, so that word
   * must be consumed before they are read.
   */
  private static int ARCH_HEADER_SIZE_64 = 8 * 4;// mach_header_64

	/**
	 * 4字节byte数组转int
	 * 
	 * @param array
	 * @param isBigEndian
	 * @return
	 */
	private int byteArrayToInt(byte[] array, boolean isBigEndian) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			// Big-endian puts array[0] in the top byte and little-endian in the bottom: bytes 00
			// 00 00 1B give 27 big-endian and 0x1B000000 little-endian. The shifted bytes never
			// overlap, so += acts as OR, and a top byte of 0x80 or more yields a negative int,
			// which callers check for.
			int offset = isBigEndian ? (3 - i) * 8 : i * 8;
			result += (array[i] & 0xFF) << offset;
		}
		return result;
	}

	/**
	 * byte数组转HEX字符串
	 * 
	 * @param arg
	 * @return
	 */
	private String byteArrayToHexString(byte[] arg) {
		int length = arg.length;
		StringBuffer sb = new StringBuffer(length * 2);// 每个字节扩展成两个字符
		for (int i = 0; i < arg.length; i++) {
			int temp = arg[i] & 0xFF;
			// Integer.toHexString drops leading zeros, so 0x0A alone would give "a"; the padding
			// keeps two digits per byte, so {0x0A, 0xFF} becomes "0AFF".
			if (temp < 0x10) {
				sb.append('0');// 假如不够，则补上一位
			}
			sb.append(Integer.toHexString(temp));
		}
		// Upper case so the result can be compared directly with the upper-case magic constants.
		return sb.toString().toUpperCase();
	}

	/**
	 * 从load commands分析UUID字符串
	 * 
	 * @param loadCommands
	 * @param isBigEndian
	 * @return
	 */
	private String getUuidFromLoadCommands(byte[] loadCommands, boolean isBigEndian) {
		String uuid = "";
		if (loadCommands == null || loadCommands.length < 1) {
			return "";
		}
		boolean begin = true;
		byte[] temp = new byte[4];
		byte[] uuidBytes = new byte[16];
		int fromOffset = 0;
		// Walks the load-command records in order. Each record starts with an id word and a size
		// word counting the whole record, so adding the size reaches the next record. The first
		// record with the UUID id and a size of exactly 24 wins.
		while (begin) {
			// Fewer than 8 bytes left means no complete id and size pair can be read.
			if (fromOffset > loadCommands.length - 8) {
				break;
			}
			System.arraycopy(loadCommands, fromOffset, temp, 0, 4);
			int loadCommand = byteArrayToInt(temp, isBigEndian);
			
			System.arraycopy(loadCommands, fromOffset + 4, temp, 0, 4);
			int loadCommandSize = byteArrayToInt(temp, isBigEndian);
			// A zero or negative size would never advance, and a size past the buffer end cannot
			// be a whole record; both end the walk with uuid still empty. Passing this check also
			// proves a matching 24-byte record fits before its 16 bytes are copied.
			if (loadCommandSize <= 0 || loadCommandSize > loadCommands.length - fromOffset) {
				break;
			}

			if (loadCommand == UUID_COMMAND && loadCommandSize == UUID_COMMAND_LENGTH) {
				System.arraycopy(loadCommands, fromOffset + 8, uuidBytes, 0, 16);
				uuid = byteArrayToHexString(uuidBytes);
				begin = false;
			} else {
				// Example: a first record of size 72 moves fromOffset to 72, where the next id
				// word is read.
				fromOffset += loadCommandSize;
			}
			if (fromOffset >= loadCommands.length) {
				begin = false;
			}
		}
		// Empty string when no UUID record was found, otherwise 32 lower-case hex digits.
		return uuid.toLowerCase();// 转为小写
	}

	/**
	 * 从输入流中读取最多length个字节，流结束时返回已读取的部分
	 * 
	 * @param input
	 * @param length
	 * @return 未读取到任何数据时返回null
	 * @throws IOException
	 */
	private byte[] readBytes(InputStream input, int length) throws IOException {
		// Capacity is capped at 8192 so a huge length decoded from the file does not allocate that
		// much before any data arrives.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(buffer, 0, Math.min(buffer.length, remaining));
			// End of stream before any byte gives null, and after some bytes gives the shorter
			// array. A length of 0 skips the loop and returns an empty array, not null.
			if (n == -1) {
				if (out.size() == 0) {
					return null;
				}
				break;
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private String formatUUID(String inputUuid) {
		if (inputUuid.length() < 1) {
			return "";
		}
		String uuidPrefix1 = inputUuid.substring(0, 8);
		String uuidPrefix2 = inputUuid.substring(8, 12);
		String uuidPrefix3 = inputUuid.substring(12, 16);
		String uuidPrefix4 = inputUuid.substring(16, 20);
		String uuidPrefix5 = inputUuid.substring(20);

		return new StringBuilder(uuidPrefix1).append("-").append(uuidPrefix2).append("-").append(uuidPrefix3).append("-")
				.append(uuidPrefix4).append("-").append(uuidPrefix5).toString();
	}

	/**
	 * 获取iOS原生格式文件的UUID
	 * 
	 * @param input
	 * @return
	 * @throws IOException
	 */
	public Map<String, String> getIosUuid(InputStream input) throws IOException {
		// Architecture name to lower-case UUID; a later slice whose name repeats an earlier one
		// replaces its entry.
		Map<String, String> resp = new HashMap<String, String>();
		if (input == null) {
			Logger.warn("input is null");
			return resp;
		}

		try {
			boolean isBigEndian = false;
			// Counts bytes consumed so far and serves as the current file position when computing
			// skips to slice offsets.
			int bytesRead = 0;
			byte[] temp = new byte[4];
			String magic = "";

			// read magic header
			if(input.read(temp, 0, 4) == -1) {
				Logger.warn("can't get magic");
				return resp;
			} else {
				bytesRead += 4;
			}

			// Raw file-order hex lets the match itself reveal the byte order before any integer is
			// decoded.
			magic = byteArrayToHexString(temp);// 按原始字节顺序转为HEX
			if (!(magic.equals(FAT_HEADER_MAGIC_BIG_ENDIAN) || magic.equals(FAT_HEADER_MAGIC_LITTLE_ENDIAN))) {
				if (magic.equals(MAGIC_HEADER_BIG_ENDIAN) || magic.equals(MAGIC_HEADER_LITTLE_ENDIAN) 
            || magic.equals(MAGIC_HEADER_BIG_ENDIAN_64) || magic.equals(MAGIC_HEADER_LITTLE_ENDIAN_64)) {
					int archHeadSize = ARCH_HEADER_SIZE;
					if(magic.equals(MAGIC_HEADER_BIG_ENDIAN_64) || magic.equals(MAGIC_HEADER_LITTLE_ENDIAN_64)) {
						archHeadSize = ARCH_HEADER_SIZE_64;
					}
					
					// The magic is already consumed, so only the rest of the header is read, and
					// offsets into archHeader are four less than in the file.
					byte[] archHeader = new byte[archHeadSize - 4];
					if (input.read(archHeader, 0, archHeadSize - 4) == -1) {
						Logger.warn("can't get arch header");
						return resp;
					} else {
						bytesRead += (archHeadSize - 4);
					}

					byte[] cpuType = new byte[4];
					byte[] cpuSubType = new byte[4];
					isBigEndian = false;
					if (magic.equals(MAGIC_HEADER_BIG_ENDIAN) || magic.equals(MAGIC_HEADER_BIG_ENDIAN_64)) {
						isBigEndian = true;
					} else if (magic.equals(MAGIC_HEADER_LITTLE_ENDIAN) || magic.equals(MAGIC_HEADER_LITTLE_ENDIAN_64)) {
						isBigEndian = false;
					}

					// cputype and cpusubtype are the first two words after the magic.
					System.arraycopy(archHeader, 0, cpuType, 0, 4);
					System.arraycopy(archHeader, 4, cpuSubType, 0, 4);
					int type = byteArrayToInt(cpuType, isBigEndian);
					int subType = byteArrayToInt(cpuSubType, isBigEndian);
					String archName = MachParser.getCpuTypeString(type, subType);

					// 读取load commands总大小
					System.arraycopy(archHeader, 16, temp, 0, 4);
					int loadCommandSize = byteArrayToInt(temp, isBigEndian);
					// A decoded size with the top bit set is negative and treated as unreadable;
					// that path only logs, so the map comes back empty.
					byte[] loadCommands = loadCommandSize < 0 ? null : readBytes(input, loadCommandSize);
					if (loadCommands == null) {
						Logger.warn("can't get load commands");
					} else {
						bytesRead += loadCommandSize;
						String uuid = getUuidFromLoadCommands(loadCommands, isBigEndian);
						if (uuid.length() > 0) {
							resp.put(archName, uuid);
							System.out.println(String.format("UUID: %s (%s)", uuid, archName));
						}
					}
				} else {
					Logger.warn(new StringBuilder("magic is illegal : ").append(magic).toString());
					return resp;
				}
			} else {
				// FAT格式，设置大小端
				isBigEndian = false;
				if (magic.equals(FAT_HEADER_MAGIC_BIG_ENDIAN)) {
					isBigEndian = true;
				} else if (magic.equals(FAT_HEADER_MAGIC_LITTLE_ENDIAN)) {
					isBigEndian = false;
				}

				int archNum = -1;
				// read fat header arch number
				if(input.read(temp, 0, 4) != -1) {
					bytesRead += 4;
					archNum = byteArrayToInt(temp, isBigEndian);
				}
				if (archNum <= 0) {
					Logger.warn("archNum is <= 0");
					return resp;// FAT格式中arch最少个数为1
				}

				// Keeps FAT_HEADER_ARCH_SIZE * archNum within int: above Integer.MAX_VALUE / 20 =
				// 107374182 the product would overflow.
				if (archNum > Integer.MAX_VALUE / FAT_HEADER_ARCH_SIZE) {
					Logger.warn("archNum is too large");
					return resp;
				}

				byte[] archs = readBytes(input, FAT_HEADER_ARCH_SIZE * archNum);
				if(archs == null) {
					Logger.warn("can't get fat header arch");
					return resp;
				} else {
					bytesRead += FAT_HEADER_ARCH_SIZE * archNum;
				}
				// readBytes may return a truncated table, so the count is redone from whole
				// entries: asking for 3 entries (60 bytes) and getting 45 leaves 2.
				archNum = archs.length / FAT_HEADER_ARCH_SIZE;
				int[] archOffsets = new int[archNum];

				int start = 8;// 每个fat_arch中偏移8处为该arch的文件偏移
				// Offsets are decoded with the FAT header's byte order, which each slice's own
				// header may not share.
				for (int i = 0; i < archNum; i++) {
					byte[] archOffsetBytes = new byte[4];
					System.arraycopy(archs, start, archOffsetBytes, 0, 4);
					int archOffset = byteArrayToInt(archOffsetBytes, isBigEndian);
					archOffsets[i] = archOffset;
					start += FAT_HEADER_ARCH_SIZE;
				}

				// Example: with two entries the table ends at 8 + 40 = 48, so bytesRead is 48, and
				// a slice at 16384 needs a skip of 16336.
				for (int i = 0; i < archNum; i++) {
					// skip is relative to the position tracked in bytesRead. This relies on each
					// slice offset lying at or after the current position, visited in table order.
					long skipLong = archOffsets[i] - bytesRead;
					long skippedBytes = 0;
					// skip may return less than asked before the end, so it is repeated until the
					// slice is reached. A skip that moves nothing aborts with IOException, and
					// finally still closes the stream.
					if((skippedBytes = input.skip(skipLong)) < skipLong) {
						// just in case
						long realSkipLong = skipLong - skippedBytes;
						while(realSkipLong > 0 && (skippedBytes = input.skip(realSkipLong)) > 0) {
							realSkipLong -= skippedBytes;
						}
						if(realSkipLong > 0) {
							Logger.error("can't skip enough bytes");
							throw new IOException("can't skip enough bytes");
						}
					}
					// The position is now the slice start.
					bytesRead = archOffsets[i];
					
					input.read(temp, 0, 4);
					bytesRead += 4;

					// Each slice carries its own magic, so byte order and header size are decided
					// per slice.
					String archMagic = byteArrayToHexString(temp);
					
					int archHeadSize = ARCH_HEADER_SIZE;
          if (archMagic.equals(MAGIC_HEADER_BIG_ENDIAN_64) || archMagic.equals(MAGIC_HEADER_LITTLE_ENDIAN_64)) {
  					archHeadSize = ARCH_HEADER_SIZE_64;
  				}
				  
					// The magic went into temp, so archHeader again starts at cputype and its last
					// four bytes stay unused.
					byte[] archHeader = new byte[archHeadSize];
					if (input.read(archHeader, 0, archHeadSize - 4) == -1) {
						Logger.warn("can't get arch header");
						return resp;
					} else {
						bytesRead += (archHeadSize - 4);
					}

					byte[] cpuType = new byte[4];
					byte[] cpuSubType = new byte[4];
					isBigEndian = false;
					if (archMagic.equals(MAGIC_HEADER_BIG_ENDIAN) || archMagic.equals(MAGIC_HEADER_BIG_ENDIAN_64)) {
						isBigEndian = true;
					} else if (archMagic.equals(MAGIC_HEADER_LITTLE_ENDIAN) || archMagic.equals(MAGIC_HEADER_LITTLE_ENDIAN_64)) {
						isBigEndian = false;
					} else {
						// A slice with an unknown magic ends the loop and keeps the UUIDs already
						// collected.
						break;
					}

					System.arraycopy(archHeader, 0, cpuType, 0, 4);
					System.arraycopy(archHeader, 4, cpuSubType, 0, 4);
					int type = byteArrayToInt(cpuType, isBigEndian);
					int subType = byteArrayToInt(cpuSubType, isBigEndian);
					String archName = MachParser.getCpuTypeString(type, subType);

					// 读取load commands总大小
					System.arraycopy(archHeader, 16, temp, 0, 4);
					int loadCommandSize = byteArrayToInt(temp, isBigEndian);
					byte[] loadCommands = loadCommandSize < 0 ? null : readBytes(input, loadCommandSize);
					if (loadCommands == null) {
						Logger.warn("can't get load commands");
						return resp;
					} else {
						// bytesRead is now slice offset + header size + load-command size, the
						// base for the next slice's skip.
						bytesRead += loadCommandSize;
						String uuid = getUuidFromLoadCommands(loadCommands, isBigEndian);
						if (uuid.length() > 0) {
							resp.put(archName, uuid);
							System.out.println(String.format("UUID: %s (%s)", uuid, archName));
						}
					}
				}
			}
		} finally {
			// Closes the caller's stream both on every return inside the try and when an exception
			// is thrown.
			input.close();
		}
		return resp;
	}

	public static void main(String[] args) throws IOException {
		// Expects a file path as the first argument. Each UUID is printed once by getIosUuid as it
		// is found and again here as "name : uuid".
		String inputFile = args[0];

		FileInputStream input = new FileInputStream(inputFile);
		Map<String, String> uuids = new AnalysisIosUUID().getIosUuid(input);

		Iterator<Entry<String, String>> iter = uuids.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> item = iter.next();
			System.out.println(new StringBuilder(item.getKey()).append(" : ").append(item.getValue()).toString());
		}

	}

}
