/*
 * Reads the fixed header of one Mach-O image from a file, starting at the byte position a caller
 * stores in offset before calling parseFile. The first four bytes are matched against the four
 * magic constants to decide whether the image is Mach-O and whether it is 32- or 64-bit. The
 * remaining fields are decoded in the byte order already held in isLittleEndian. On success,
 * commandOffset marks where the load commands start.
 */
package com.tencent.bugly.machparser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

public class MachHeader {
	private static final int MAGIC_MACH_32_LE = -17958194;
	private static final int MAGIC_MACH_32_BE = -822415874;
	private static final int MAGIC_MACH_64_LE = -17958193;
	private static final int MAGIC_MACH_64_BE = -805638658;
	/**
	 * Seven 4-byte fields (magic through flags) precede the load commands, so 7 × 4 = 28;
	 * commandOffset is derived from it.
	 */
	private static final long SIZE = 28L;

	public boolean isMach = false;
	public boolean is32 = true;
	public boolean isLittleEndian = true;

	/**
	 * Absolute file position of this image: left at 0 for a thin file, set from the fat
	 * architecture entry for a universal file, always before parseFile runs.
	 */
	public long offset = 0L;
	public long size = 0L;
	public long align = 0L;

	public int magic = 0;
	public long cpuType = 0L;
	public long cpuSubType = 0L;
	public String cpuTypeString = null;
	public long fileType = 0L;
	public long cmdNum = 0L;
	public long cmdSize = 0L;
	public long flags = 0L;

	public long reserved = 0L;

	/**
	 * Derived in parseFile from offset, SIZE and is32; zero until a successful parse.
	 */
	public long commandOffset = 0L;

	public boolean parseFile(String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			BufferedInputStream fileReader = new BufferedInputStream(
					new FileInputStream(fileName));

			// The file is reopened on each call, so skipping to offset is what places the read at
			// this image's header rather than at the file start.
			Util.skipBufferedInputStream(fileReader, this.offset);
			byte[] intBuffer = new byte[4];

			fileReader.read(intBuffer);
			// The magic is always decoded with the little-endian flag set; because
			// getInfoFromMagic lists both byte-order variants of each magic, the current
			// isLittleEndian is not needed to recognise it.
			this.magic = Util.byteArrayToInt(intBuffer, true);

			if (!getInfoFromMagic()) {
				this.isMach = false;
				fileReader.close();
				return false;
			}
			this.isMach = true;

			// Load commands follow the 28-byte header
			this.commandOffset = (this.offset + SIZE);

			fileReader.read(intBuffer);
			this.cpuType = (Util.byteArrayToInt(intBuffer, this.isLittleEndian) & 0xFFFFFFFF);

			fileReader.read(intBuffer);
			this.cpuSubType = (Util.byteArrayToInt(intBuffer, this.isLittleEndian) & 0xFFFFFFFF);

			this.cpuTypeString = MachParser.getCpuTypeString(this.cpuType, this.cpuSubType);

			fileReader.read(intBuffer);
			this.fileType = (Util.byteArrayToInt(intBuffer, this.isLittleEndian) & 0xFFFFFFFF);

			fileReader.read(intBuffer);
			this.cmdNum = (Util.byteArrayToInt(intBuffer, this.isLittleEndian) & 0xFFFFFFFF);

			fileReader.read(intBuffer);
			this.cmdSize = (Util.byteArrayToInt(intBuffer, this.isLittleEndian) & 0xFFFFFFFF);

			fileReader.read(intBuffer);
			this.flags = (Util.byteArrayToInt(intBuffer, this.isLittleEndian) & 0xFFFFFFFF);

			// 64-bit headers carry an extra reserved field before the load commands
			if (!this.is32) {
				fileReader.read(intBuffer);
				this.reserved = (Util.byteArrayToInt(intBuffer, this.isLittleEndian) & 0xFFFFFFFF);

				// Example: a 64-bit image at offset 0 gives 0 + 28 + 4 = 32 as the first
				// load-command position.
				this.commandOffset += 4L;
			}

			fileReader.close();
		} catch (Exception e) {
			System.err.println("[MachHeader]头部解析失败!");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Only is32 is set from the magic; isLittleEndian is left as the caller set it. An unknown
	 * magic returns false and leaves is32 unchanged.
	 */
	private boolean getInfoFromMagic() {
		switch (this.magic) {
		case MAGIC_MACH_32_BE:
		case MAGIC_MACH_32_LE:
			this.is32 = true;
			break;
		case MAGIC_MACH_64_BE:
		case MAGIC_MACH_64_LE:
			this.is32 = false;
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Mach header");
		sb.append("\n");

		// The caps column has no matching field and is always printed as N/A.
		sb.append("\tmagic cputype cpusubtype caps filetype ncmds sizeofcmds flags");
		sb.append("\n");

		sb.append(String.format("0x%s %s %s %s %s %s %s 0x%s",
				new Object[] { Integer.toHexString(this.magic),
						Long.valueOf(this.cpuType), Long.valueOf(this.cpuSubType), "N/A",
						Long.valueOf(this.fileType), Long.valueOf(this.cmdNum),
						Long.valueOf(this.cmdSize), Long.toHexString(this.flags) }));

		return sb.toString();
	}
}
