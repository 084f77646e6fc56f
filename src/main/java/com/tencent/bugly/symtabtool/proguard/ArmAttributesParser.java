package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;

/**
 * Reads Tag_CPU_arch from the "aeabi" attributes of an ARM ELF file: v7 and later give
 * "armeabi-v7a", earlier ones "armeabi".
 */
public final class ArmAttributesParser {

    private static final long TAG_FILE = 1;
    private static final long TAG_CPU_ARCH = 6;
    private static final long CPU_ARCH_V7 = 10;

    /**
     * Returns null when the section has no readable Tag_CPU_arch.
     */
    public static String parse(String filePath, long endian, long sectionOffset) {
        BinaryFileReader reader = null;
        try {
            reader = new BinaryFileReader(filePath, endian);
            reader.seek(sectionOffset);
            if ('A' != reader.readByte()) {
                return null;
            }
            // the first vendor section; its length counts the length field itself
            long sectionLength = reader.readU32();
            reader.resetReadCount();
            if (false == "aeabi".equals(readString(reader))) {
                return null;
            }
            while (reader.getReadCount() < sectionLength - 4) {
                long tag = reader.readU8();
                long end = reader.getReadCount() - 1 + reader.readU32();
                if (TAG_FILE != tag) {
                    reader.seek(end - reader.getReadCount());
                    continue;
                }
                while (reader.getReadCount() < end) {
                    long attribute = DwarfUtils.readUleb128(reader);
                    if (TAG_CPU_ARCH == attribute) {
                        return (DwarfUtils.readUleb128(reader) >= CPU_ARCH_V7) ? "armeabi-v7a" : "armeabi";
                    }
                    // 4, 5 and odd tags above 32 are strings, 32 is a number and a string
                    if ((4 == attribute) || (5 == attribute) || ((attribute > 32) && (1 == attribute % 2))) {
                        readString(reader);
                    } else if (32 == attribute) {
                        DwarfUtils.readUleb128(reader);
                        readString(reader);
                    } else {
                        DwarfUtils.readUleb128(reader);
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.logError(e);
        }
        finally {
            if (null != reader) {
                reader.close();
            }
        }
        return null;
    }

    private static String readString(BinaryFileReader reader) throws java.io.IOException {
        StringBuilder str = new StringBuilder();
        for (byte b = reader.readByte(); 0 != b; b = reader.readByte()) {
            str.append((char)b);
        }
        return str.toString();
    }
}
