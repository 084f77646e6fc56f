/*
 * Reads binary values from one file in order through a buffered stream, in either byte order.
 * Single-byte and numeric reads go through readByte, so position and readCount advance together,
 * while seek moves only position. Numeric getters build their values in readNumber from the endian
 * field, which setEndian may change between reads. Failures come back as false from seek,
 * readFully and close, and as an EOFException from the numeric reads.
 */
package com.tencent.bugly.symtabtool.common.file;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Buffered forward reader of one file in a given byte order. seek skips forward from the current
 * position; the read count covers the bytes consumed since the last reset.
 */
public final class BinaryFileReader {

    public static final long LITTLE_ENDIAN = 1L;
    public static final long ENDIAN_ERROR = -1L;

    private BufferedInputStream input = null;
    // 字节序，0为大端
    private long endian = LITTLE_ENDIAN;
    /**
     * Counts bytes both skipped and read, while readCount counts only bytes read.
     */
    private long position = 0;
    private long readCount = 0;

    public BinaryFileReader(String path) throws IOException {
        this(path, LITTLE_ENDIAN);
    }

    public BinaryFileReader(String path, long endian) throws IOException {
        input = new BufferedInputStream(new FileInputStream(path));
        this.endian = endian;
    }

    public final void setEndian(long endian) {
        this.endian = endian;
    }

    public final long getPosition() {
        return position;
    }

    public final long getReadCount() {
        return readCount;
    }

    public final void resetReadCount() {
        readCount = 0;
    }

    public final boolean seek(long n) {
        try {
            for (long left = n; left > 0; ) {
                long skipped = input.skip(left);
                if (skipped <= 0) {
                    return false;
                }
                left -= skipped;
                position += skipped;
            }
            // A negative n skips nothing and returns false, and zero returns true. If skip stops
            // early, the result is false but position keeps the bytes already skipped.
            return n >= 0;
        }
        catch (IOException e) {
            return false;
        }
    }

    public final boolean readFully(byte[] buffer) {
        try {
            int done = 0;
            while (done < buffer.length) {
                int n = input.read(buffer, done, buffer.length - done);
                // At end of file this returns false, leaving the bytes read so far in buffer and
                // already counted.
                if (n < 0) {
                    return false;
                }
                done += n;
                position += n;
                readCount += n;
            }
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    public final boolean readBytes(byte[] buffer) {
        return readFully(buffer);
    }

    public final byte readByte() throws IOException {
        int b = input.read();
        if (b < 0) {
            throw new EOFException();
        }
        position++;
        readCount++;
        return (byte)b;
    }

    /**
     * Unsigned value of size bytes in the reader's byte order.
     */
    private long readNumber(int size) throws IOException {
        long value = 0;
        for (int i = 0; i < size; i++) {
            long b = readByte() & 0xFF;
            // Endian 0 shifts earlier bytes up (big endian). Any other value, ENDIAN_ERROR
            // included, puts byte i at bits 8*i. Bytes 34 12 give 0x1234 little endian and 0x3412
            // big endian.
            value = (0 == endian) ? (value << 8) | b : value | (b << (8 * i));
        }
        return value;
    }

    public final short readShort() throws IOException {
        // The cast turns values of 0x8000 and above negative, while readUnsignedShort keeps them
        // in 0 to 65535.
        return (short)readNumber(2);
    }

    public final int readUnsignedShort() throws IOException {
        return (int)readNumber(2);
    }

    /**
     * Gives the same 0 to 4294967295 value as readUnsignedInt.
     */
    public final long readInt() throws IOException {
        return readNumber(4);
    }

    public final long readUnsignedInt() throws IOException {
        return readNumber(4);
    }

    public final long readLong() throws IOException {
        // All 64 bits are filled, so a value with the top bit set comes back negative.
        return readNumber(8);
    }

    public final long readU8() throws IOException {
        return readNumber(1);
    }

    public final long readU16() throws IOException {
        return readNumber(2);
    }

    public final long readU32() throws IOException {
        return readNumber(4);
    }

    public final long readU64() throws IOException {
        return readNumber(8);
    }

    public final boolean close() {
        try {
            input.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
