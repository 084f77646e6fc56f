/*
 * Reads the LC_UUID of each architecture slice in a Mach-O file from a stream. It returns the
 * UUIDs keyed by the name MachFatParser.archName gives each header's CPU type and subtype.
 * readUuids reads the magic first. For a fat file, it takes each slice's offset from the arch
 * table and skips forward to each slice in turn; a thin file has one header read directly. Each
 * header's load-command block goes to extractUuid, while readUInt32 and toHexString decode raw
 * bytes throughout. The stream is only read forward and is closed before readUuids returns.
 */
package com.tencent.bugly.symtabtool.mach;

import com.tencent.bugly.symtabtool.proguard.Logger;
import com.tencent.bugly.symtabtool.proguard.MachFatParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class MachUuidReader {

    /**
     * Magic values are compared as the uppercase hex text of the first four bytes in file order,
     * as toHexString produces it; the swapped spelling of each marks the opposite byte order.
     */
    static private String FAT_MAGIC_BE = "CAFEBABE";
    static private String FAT_MAGIC_LE = "BEBAFECA";

    static private String MH_MAGIC = "FEEDFACE";
    static private String MH_CIGAM = "CEFAEDFE";

    /**
     * Size of one fat arch table entry; each entry's slice offset is read from its bytes 8 to 11.
     */
    static private int FAT_ARCH_SIZE = 20;

    /**
     * These header sizes include the 4-byte magic, which is read separately, so only headerSize -
     * 4 more bytes are read.
     */
    static private int MH_HEADER_SIZE = 28;

    /**
     * This is 8 bytes of cmd and cmdsize followed by 16 UUID bytes; an LC_UUID command is used
     * only when its size is exactly this.
     */
    static private int UUID_CMD_SIZE = 24; // struct uuid_command

    static private int LC_UUID = 0x1B;

    static private String MH_MAGIC_64 = "FEEDFACF";
    static private String MH_CIGAM_64 = "CFFAEDFE";

    static private int MH_HEADER_SIZE_64 = 32;

    /**
     * Combines ib[0..3] into an int, with big-endian putting ib[0] in the top byte. For example,
     * bytes 00 00 00 1B give 0x1B big-endian and 0x1B000000 little-endian. Values of 2^31 or more
     * come out negative.
     */
    static private int readUInt32(byte[] ib, boolean isBigEndian) {
        int rst = 0;
        int offset = 0;

        for (int i = 0; i < 4; i++) {
            if (isBigEndian) {
                offset = (3 - i) * 8;
            }
            else {
                offset = i * 8;
            }
            rst += (ib[i] & 0xff) << offset;
        }

        return rst;
    }

    /**
     * Writes two hex digits per byte, padding values under 16 with a leading zero, so 0x0A becomes
     * "0A", and then uppercases the whole string.
     */
    static private String toHexString(byte[] b) {
        StringBuffer buffer = new StringBuffer(b.length * 2);
        int n = 0;
        for (int i = 0; i < b.length; i++) {
            n = b[i] & 0xff;
            if (n < 16) {
                buffer.append('0');
            }
            buffer.append(Integer.toHexString(n));
        }
        return buffer.toString().toUpperCase();
    }

    /**
     * Walks the load commands, each starting with its cmd and cmdsize words. It returns the first
     * LC_UUID payload as lowercase hex, or "" when the block is null or empty or no match is
     * found.
     */
    private static String extractUuid(byte[] loadCommands, boolean isBigEndian) {
        String uuid = "";

        if (loadCommands != null && loadCommands.length > 0) {
            boolean loop = true;
            byte[] buffer = new byte[4];
            byte[] uuidBin = new byte[16];
            int seek = 0;
            int cmd;
            int cmdsize;

            while (loop) {
                System.arraycopy(loadCommands, seek, buffer, 0, 4);
                cmd = readUInt32(buffer, isBigEndian);
                System.arraycopy(loadCommands, seek + 4, buffer, 0, 4);
                cmdsize = readUInt32(buffer, isBigEndian);

                // A zero cmdsize would leave seek unchanged and repeat the same command, so it
                // ends the search with no UUID.
                if (cmdsize != 0) {
                    if (cmd == LC_UUID && cmdsize == UUID_CMD_SIZE) {
                        System.arraycopy(loadCommands, seek + 8, uuidBin, 0, 16);
                        uuid = toHexString(uuidBin);
                        loop = false;
                    } else {
                        seek += cmdsize;
                    }

                    if (seek > loadCommands.length) {
                        loop = false;
                    }
                } else {
                    return "";
                }
            }
        }

        // toHexString yields uppercase, so the result is lowercased here.
        return uuid.toLowerCase();
    }

    /**
     * Returns an empty map for a null stream, an unreadable or unknown magic, or a short header
     * read. Slices with no UUID are left out, and slices with the same arch name overwrite each
     * other.
     */
    public static Map<String, String> readUuids(InputStream stream) throws IOException {
        Map<String, String> result = new HashMap<String, String>();

        if (stream == null) {
            Logger.warn("input is null");
            return result;
        }

        try {
            byte[] buffer4 = new byte[4];

            int len = 0;

            String magic = null;

            boolean isBigEndian = true;

            int archNum = -1;

            len = stream.read(buffer4, 0, 4);

            if (len == -1) {
                Logger.warn("can't get magic");
                return result;
            }

            magic = toHexString(buffer4);

            if (magic.equals(FAT_MAGIC_BE) || magic.equals(FAT_MAGIC_LE)) { // FAT
                int totalLen = 4; // the magic has already been read
                int offset = 0;

                // parse the magic
                isBigEndian = false;

                // In a fat file, the byte order of the arch count and arch table follows this
                // magic; each slice header later sets its own order.
                if (magic.equals(FAT_MAGIC_BE)) {
                    isBigEndian = true;
                } else if (magic.equals(FAT_MAGIC_LE)) {
                    isBigEndian = false;
                }

                // read archNum
                len = stream.read(buffer4, 0, 4);

                if (len != -1) {
                    totalLen += 4;
                    archNum = readUInt32(buffer4, isBigEndian);
                }

                // archNum stays -1 if the count could not be read, and a count with the top bit
                // set reads as negative; both cases take the empty-result branch.
                if (archNum > 0) {
                    int[] offsetList = new int[archNum];
                    byte[] archHeaderTable = new byte[FAT_ARCH_SIZE * archNum];

                    len = stream.read(archHeaderTable, 0, FAT_ARCH_SIZE * archNum);

                    if (len == -1) {
                        Logger.warn("can't get fat header arch");
                        return result;
                    }

                    totalLen += FAT_ARCH_SIZE * archNum;

                    // The slice offset sits at byte 8 of each 20-byte entry, so entry i is read at
                    // 8 + 20*i.
                    offset = 8;
                    for (int i = 0; i < archNum; i++) {
                        byte[] buffer = new byte[4];
                        System.arraycopy(archHeaderTable, offset, buffer, 0, 4);
                        offsetList[i] = readUInt32(buffer, isBigEndian);
                        offset += FAT_ARCH_SIZE;
                    }

                    // offset counts stream bytes consumed so far, starting after the arch table.
                    // With two architectures that is 8 + 2*20 = 48, so a slice at 4096 needs a
                    // skip of 4048. The skips expect slices listed in increasing offset order.
                    offset = totalLen;
                    int currentOffset = offset;

                    int skipSize = 0;
                    long skippedCount = 0;
                    for (int i = 0; i < archNum; i++) {

                        skipSize = offsetList[i] - offset;

                        skippedCount = stream.skip(skipSize);

                        // skip may return fewer bytes than asked, so a second attempt covers the
                        // rest before an IOException is thrown.
                        if (skippedCount < skipSize) {
                            long firstSkipped = skippedCount;
                            skippedCount = stream.skip(skipSize - firstSkipped);
                            if (skippedCount < skipSize - firstSkipped) {
                                Logger.error("can't skip enough bytes");
                                throw new IOException("can't skip enough bytes");
                            }
                        }

                        currentOffset = offsetList[i];
                        String headerMagic = null;

                        // Get magic
                        byte[] buffer = new byte[4];
                        stream.read(buffer, 0, 4);
                        currentOffset += 4;

                        headerMagic = toHexString(buffer);

                        int cpuType = -1;
                        int cpuSubtype = -1;

                        int headerSize = MH_HEADER_SIZE;
                        // The slice's own magic decides its header size and byte order, separately
                        // from the fat header.
                        if (headerMagic.equals(MH_MAGIC_64) || headerMagic.equals(MH_CIGAM_64)) {
                            headerSize = MH_HEADER_SIZE_64;
                        }

                        byte[] headerBuffer = new byte[headerSize];
                        // headerBuffer holds the header without its magic, so the CPU type is at
                        // 0, the subtype at 4 and the load-command size at 16.
                        len = stream.read(headerBuffer, 0, headerSize - 4);

                        if (len == -1) {
                            Logger.warn("can't get arch header");
                            return result;
                        }

                        currentOffset += headerSize - 4;

                        // parse arch header
                        isBigEndian = false;

                        if (headerMagic.equals(MH_MAGIC) || headerMagic.equals(MH_MAGIC_64)) {
                            isBigEndian = true;
                        } else if (headerMagic.equals(MH_CIGAM) || headerMagic.equals(MH_CIGAM_64)) {
                            isBigEndian = false;
                        } else {
                            // An unknown slice magic stops the remaining slices from being read
                            // and keeps the UUIDs already found.
                            break;
                        }

                        byte[] buffer2 = new byte[4];
                        byte[] buffer3 = new byte[4];

                        // Get cpu type and subtype
                        System.arraycopy(headerBuffer, 0, buffer2, 0, 4);
                        System.arraycopy(headerBuffer, 4, buffer3, 0, 4);

                        cpuType = readUInt32(buffer2, isBigEndian);
                        cpuSubtype = readUInt32(buffer3, isBigEndian);

                        String arch = MachFatParser.archName(cpuType, cpuSubtype);

                        // Get commands len
                        System.arraycopy(headerBuffer, 4 * 4, buffer4, 0, 4);
                        int commandLen = readUInt32(buffer4, isBigEndian);

                        byte[] loadCommands = new byte[commandLen];
                        len = stream.read(loadCommands, 0, commandLen);

                        if (len == -1) {
                            Logger.warn("can't get load commands");
                            return result;
                        }

                        // currentOffset now marks the end of this slice's load commands and
                        // becomes the base for the next skip.
                        currentOffset += commandLen;

                        String uuid = extractUuid(loadCommands, isBigEndian);

                        if (uuid.length() > 0) {
                            result.put(arch, uuid);

                            System.out.println(String.format("UUID: %s (%s)", uuid, arch));
                        }

                        offset = currentOffset;
                    }

                } else {
                    Logger.warn("archNum is <= 0");
                    return result;
                }
            } else if (magic.equals(MH_MAGIC) || magic.equals(MH_CIGAM)
                    || magic.equals(MH_MAGIC_64) || magic.equals(MH_CIGAM_64)) {
                // THIN FILE
                isBigEndian = false;

                byte[] headerBuffer = null;
                int cpuType = -1;
                int cpuSubtype = -1;
                byte[] buffer2 = new byte[4];
                byte[] buffer3 = new byte[4];

                // A thin file has one header right after the magic and nothing to skip;
                // headerBuffer has the same layout as in the fat case.
                int headerSize = MH_HEADER_SIZE;
                if (magic.equals(MH_MAGIC_64) || magic.equals(MH_CIGAM_64)) {
                    headerSize = MH_HEADER_SIZE_64;
                }

                headerBuffer = new byte[headerSize - 4];
                len = stream.read(headerBuffer, 0, headerSize - 4);

                if (len == -1) {
                    Logger.warn("can't get arch header");
                    return result;
                }

                if (magic.equals(MH_MAGIC) || magic.equals(MH_MAGIC_64)) {
                    isBigEndian = true;
                } else if (magic.equals(MH_CIGAM) || magic.equals(MH_CIGAM_64)) {
                    isBigEndian = false;
                }

                // Get cpu type and subtype
                System.arraycopy(headerBuffer, 0, buffer2, 0, 4);
                System.arraycopy(headerBuffer, 4, buffer3, 0, 4);

                cpuType = readUInt32(buffer2, isBigEndian);
                cpuSubtype = readUInt32(buffer3, isBigEndian);

                String arch = MachFatParser.archName(cpuType, cpuSubtype);

                // Get commands len
                System.arraycopy(headerBuffer, 4 * 4, buffer4, 0, 4);
                int commandLen = readUInt32(buffer4, isBigEndian);

                byte[] loadCommands = new byte[commandLen];
                // Only the load-command block is read; the rest of the file is left unread in the
                // stream.
                len = stream.read(loadCommands, 0, commandLen);

                if (len == -1) {
                    Logger.warn("can't get load commands");
                    return result;
                }

                String uuid = extractUuid(loadCommands, isBigEndian);

                if (uuid.length() > 0) {
                    result.put(arch, uuid);
                    System.out.println(String.format("UUID: %s (%s)", uuid, arch));
                }
            } else {
                Logger.warn("magic is illegal : " + magic);
                return result;
            }
        } finally {
            // Closing in finally covers every early return and exception, so the caller's stream
            // is closed afterwards.
            stream.close();
        }

        return result;
    }
}
