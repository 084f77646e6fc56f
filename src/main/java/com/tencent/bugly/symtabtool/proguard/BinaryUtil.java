/*
 * Reads integers of up to eight bytes from byte arrays in either byte order, moves a buffered
 * stream forward by a byte count, turns a zero-terminated byte array into a string, and checks
 * that a path names a readable file. readShort and readInt limit the array length and hand off to
 * the two private converters, which build a long one byte at a time; readLong hands off with no
 * limit of its own. Problems are printed to stderr and returned as false or -1 rather than thrown.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

public final class BinaryUtil
{
	// -------------------------------------------------------------------------
	// 移动文件指针
	// -------------------------------------------------------------------------
	public static boolean skipBytes(BufferedInputStream file, long skip)
	{
		if (null == file) {
			return false;
		}
		// The loop is needed because skip() may move fewer bytes than asked, so the remainder is
		// requested again.
		while (skip > 0) {
			try
			{
				long skipped = file.skip(skip);
				// skip() may return 0; one byte read then tells the end of the stream apart.
				if (skipped <= 0 && file.read() < 0) {
					return false;
				}
				// When skip() moved nothing but read() consumed a byte, the count drops by one:
				// asking for 10 with skip() returning 0 leaves 9.
				skip -= Math.max(skipped, 1);
			}
			catch (IOException e)
			{
				System.err.println("[Util]移动文件指针出错：" + e.getMessage());
				return false;
			}
		}
		return true;
	}

	// -------------------------------------------------------------------------
	// 字符串转换
	// -------------------------------------------------------------------------
	public static String bytesToString(byte[] bytes)
	{
		int index = 0;
		StringBuilder str = new StringBuilder();
		// Stops at the first zero byte or at the end of the array, so {0x41,0x42,0,0x43} gives
		// "AB"; each byte is cast straight to char.
		while (index < bytes.length && 0 != bytes[index]) {
			str.append((char)bytes[index++]);
		}
		return str.toString();
	}

	// -------------------------------------------------------------------------
	// 读取二进制字节转换为整数值，标志为true时按小端序读取
	// -------------------------------------------------------------------------
	public static short readShort(byte[] bytes, boolean littleEndian)
    {
        if (littleEndian) {
        	// The long result is cut to its low 16 bits, so {0x34,0x12} read little-endian gives
        	// 0x1234.
        	return (short)(bytes != null && bytes.length <= 2 ? BinaryUtil.bytesToLongLE(bytes) : -1);
        } else {
        	return (short)(bytes != null && bytes.length <= 2 ? BinaryUtil.bytesToLongBE(bytes) : -1);
        }
    }

	/**
	 * Same rules as readShort, for up to 4 bytes.
	 */
	public static int readInt(byte[] bytes, boolean littleEndian)
    {
        if (littleEndian) {
        	return (int)(bytes != null && bytes.length <= 4 ? BinaryUtil.bytesToLongLE(bytes) : -1);
        } else {
        	return (int)(bytes != null && bytes.length <= 4 ? BinaryUtil.bytesToLongBE(bytes) : -1);
        }
    }

	/**
	 * There is no length check here; bytesToLong* returns -1 for arrays longer than 8 bytes.
	 */
	public static long readLong(byte[] bytes, boolean littleEndian)
    {
        if (littleEndian) {
        	return BinaryUtil.bytesToLongLE(bytes);
        } else {
        	return BinaryUtil.bytesToLongBE(bytes);
        }
    }

	// -------------------------------------------------------------------------
	// byte数组转换为整型
	// -------------------------------------------------------------------------
	private static long bytesToLongLE(byte[] bytes)	{
		// More than eight bytes cannot fit in a long; an empty array gives 0.
		if (null == bytes || bytes.length > 8) {
			return -1;
		} else {
			try
			{
				long value = 0;
				// Starts from the last byte, so bytes[0] ends up least significant: {0x01,0x02}
				// gives 0x0201.
				for (int n = bytes.length - 1; n >= 0; --n) {
					value = (value << 8) | ((long)bytes[n] & 0xFF);
				}
				return value;
			}
	        catch (Exception e) {
	            System.err.println("[Util]byte数组转整型出错：" + e.getMessage());
	        }
		}
		return -1;
	}

	private static long bytesToLongBE(byte[] bytes)	{
		if (null == bytes || bytes.length > 8) {
			return -1;
		} else {
			try
			{
				long value = 0;
				// bytes[0] ends up most significant: {0x01,0x02} gives 0x0102.
				for (int n = 0; n < bytes.length; ++n) {
					value = (value << 8) | ((long)bytes[n] & 0xFF);
				}
				return value;
			}
	        catch (Exception e) {
	            System.err.println("[Util]byte数组转整型出错：" + e.getMessage());
	        }
		}
		return -1;
	}

	// -------------------------------------------------------------------------
	// 检查文件是否存在且有读权限
	// -------------------------------------------------------------------------
	public static boolean isReadableFile(String path)
	{
		if (null == path) {
			return false;
		}
		File file = new File(path);
		// Existence is checked before read permission so that the printed message names the actual
		// cause.
		if (!file.exists()) {
			System.err.println("[Util]文件不存在：" + path);
			return false;
		}
		if (!file.canRead()) {
			System.err.println("[Util]不具有文件读取权限：" + path);
			return false;
		}
		return true;
	}
}
