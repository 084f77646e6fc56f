package com.tencent.bugly.machparser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

/*
 * 工具用包装类
 */
public class Util
{
	// --------------------------------------------------------------------------------------------------
	// 常量
	// --------------------------------------------------------------------------------------------------
	public static final String	CHARSET				= "utf-8";								// 字符集
	public static final int			LONG_BYTES_NUMBER	= 8;
	public static final int			INT_BYTES_NUMBER	= 4;
	public static final int			SHORT_BYTES_NUMBER	= 2;
	/**
	 * BYTE_FIX, SHORT_FIX and INT_FIX are masks for reading a signed value as unsigned. As an int,
	 * INT_FIX equals -1, so the operand must be widened to long before masking with it.
	 */
	public static final int			BYTE_FIX			= 0xFF;
	public static final int			SHORT_FIX			= 0xFFFF;
	public static final int			INT_FIX				= 0xFFFFFFFF;

	public final static String	SPLIT_LINE			= "-----------------------------------------------------------------------------";

	/**
	 * 将给定的用时时间转换为更易读的字符串表达形式（单位可能是秒、毫秒、微秒或纳秒）
	 * 
	 * @param time 用时时间
	 * @return 转换后的字符串
	 */
	public static String getUsedTimeString(long time)
	{
		String ret = null;

		// Input is in nanoseconds. The tests are strict and the division truncates, so 1000000000
		// prints as 1000毫秒 and 2500000000 prints as 2秒.
		if (time > 1000000000)
		{
			time = time / 1000000000;
			ret = time + "秒";
		}
		else if (time > 1000000)
		{
			time = time / 1000000;
			ret = time + "毫秒";
		}
		else if (time > 1000)
		{
			time = time / 1000;
			ret = time + "微秒";
		}
		else
		{
			ret = time + "纳秒";
		}

		return ret;
	}

	/**
	 * 跳过缓冲文件流中给定的字节数
	 * 
	 * @param bis 给定的缓冲文件流
	 * @param num 要移动的字节数
	 */
	public static boolean skipBufferedInputStream(BufferedInputStream bis, long num)
	{
		// 参数判定
		if (bis == null)
		{
			// A null stream returns false and nothing is skipped.
			return false;
		}

		// 初始化需要跳过的字节数
		long numShouldSkip = num;

		// 跳过的字节数
		while (numShouldSkip > 0)
		{
			try
			{
				// skip may move fewer bytes than asked for, so the loop repeats until the whole
				// count is used up. A count of zero or less returns true without touching the
				// stream.
				numShouldSkip -= bis.skip(numShouldSkip);
			}
			catch (IOException e)
			{
				System.err.println("[Util]移动文件指针出错：" + e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * 获取Byte类型数组对应的字符串
	 * 
	 * @param ba Byte类型数组
	 * @return 字符串
	 */
	public static String byteArraytoString(byte[] ba)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ba.length; i++)
		{
			// Reading stops at the first NUL, as with a fixed-width C string. Each byte is cast
			// straight to char, so no charset is applied.
			if (ba[i] == '\0')
			{
				break;
			}
			sb.append((char) ba[i]);
		}
		return sb.toString();
	}

	/**
	 * 比较byte[]是否相等
	 * 
	 * @param baA 第一个byte数组
	 * @param baB 第二个byte数组
	 */
	public static boolean byteArrayCompare(byte[] baA, byte[] baB)
	{
		// Arrays of different length give false, and two empty arrays give true. A null array
		// throws here, before the try block.
		if (baA.length != baB.length)
		{
			return false;
		}

		try
		{
			for (int i = 0; i < baA.length; i++)
			{
				// 比较值是否相等
				if (baA[i] != baB[i])
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			System.err.println("[Util]compare错误，请检查！");
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * 获取Byte类型数组对应的小/大端对应的short类型值
	 * 
	 * @param ba Byte类型数组
	 * @param isLittleEndian 是否是小端序
	 * @return short类型值
	 */
	public static short byteArrayToShort(byte[] ba, boolean isLittleEndian)
	{
		if (isLittleEndian)
		{
			return byteArrayToShortLE(ba);
		}
		else
		{
			return byteArrayToShortBE(ba);
		}
	}

	/**
	 * 获取Byte类型数组对应的小/大端对应的int类型值
	 * 
	 * @param ba Byte类型数组
	 * @param isLittleEndian 是否是小端序
	 * @return int类型值
	 */
	public static int byteArrayToInt(byte[] ba, boolean isLittleEndian)
	{
		if (isLittleEndian)
		{
			return byteArrayToIntLE(ba);
		}
		else
		{
			return byteArrayToIntBE(ba);
		}
	}

	/**
	 * 获取Byte类型数组对应的小/大端对应的long类型值
	 * 
	 * @param ba Byte类型数组
	 * @param isLittleEndian 是否是小端序
	 * @return long类型值
	 */
	public static long byteArrayToLong(byte[] ba, boolean isLittleEndian)
	{
		if (isLittleEndian)
		{
			return byteArrayToLongLE(ba);
		}
		else
		{
			return byteArrayToLongBE(ba);
		}
	}

	/**
	 * 获取Byte类型数组对应的小端short类型值
	 * 
	 * @param ba Byte类型数组
	 * @return 小端short类型值
	 */
	private static short byteArrayToShortLE(byte[] ba)
	{
		// An array wider than the target type gives -1, which is the same result as real bytes
		// that encode -1. An empty array gives 0.
		if (ba == null || ba.length > 2)
		{
			return -1;
		}
		else
		{
			// The narrowing cast keeps the low 16 bits, so {0xFF, 0xFF} gives 0xFFFF, which is -1
			// as a short.
			return (short) byteArrayToIntLE(ba);
		}
	}

	/**
	 * 获取Byte类型数组对应的小端int类型值
	 * 
	 * @param ba Byte类型数组
	 * @return 小端int类型值
	 */
	private static int byteArrayToIntLE(byte[] ba)
	{
		if (ba == null || ba.length > 4)
		{
			return -1;
		}
		else
		{
			return (int) byteArrayToLongLE(ba);
		}
	}

	/**
	 * 获取Byte类型数组对应的小端long类型值
	 * 
	 * @param ba Byte类型数组
	 * @return 小端long类型值
	 */
	private static long byteArrayToLongLE(byte[] ba)
	{
		if (ba == null || ba.length > 8)
		{
			return -1;
		}
		else
		{
			try
			{
				long ret = 0;
				// The loop starts at the last byte, so the first byte ends up lowest: {0x01, 0x02}
				// gives 0x0201.
				for (int i = ba.length - 1; i >= 0; i--)
				{
					ret = ret << 8;
					// Masking with 0xFF stops a negative byte from sign-extending across the
					// higher bits.
					ret = ret | (((long) ba[i]) & 0xFFL);
				}

				return ret;
			}
			catch (Exception e)
			{
				System.err.println("[Util]byte数组转整型出错：" + e.getMessage());
				return -1;
			}
		}
	}

	/**
	 * 获取Byte类型数组对应的大端short类型值
	 * 
	 * @param ba Byte类型数组
	 * @return 大端short类型值
	 */
	private static short byteArrayToShortBE(byte[] ba)
	{
		if (ba == null || ba.length > 2)
		{
			return -1;
		}
		else
		{
			return (short) byteArrayToIntBE(ba);
		}
	}

	/**
	 * 获取Byte类型数组对应的大端int类型值
	 * 
	 * @param ba Byte类型数组
	 * @return 大端int类型值
	 */
	private static int byteArrayToIntBE(byte[] ba)
	{
		if (ba == null || ba.length > 4)
		{
			return -1;
		}
		else
		{
			return (int)byteArrayToLongBE(ba);
		}
	}

	/**
	 * 获取Byte类型数组对应的大端long类型值
	 * 
	 * @param ba Byte类型数组
	 * @return 大端long类型值
	 */
	private static long byteArrayToLongBE(byte[] ba)
	{
		if (ba == null || ba.length > 8)
		{
			return -1;
		}
		else
		{
			try
			{
				long ret = 0;
				// The loop starts at the first byte, so it ends up highest: {0x01, 0x02} gives
				// 0x0102.
				for (int i = 0; i < ba.length; i++)
				{
					ret = ret << 8;
					ret = ret | (((long) ba[i]) & 0xFFL);
				}

				return ret;
			}
			catch (Exception e)
			{
				System.err.println("[Util]byte数组转整型出错：" + e.getMessage());
				return -1;
			}
		}
	}

	/**
	 * 获取Byte类型数组对应的小端short类型值
	 * 
	 * @param ba Byte类型数组
	 * @return 小端short类型值
	 */
	public static short byteArrayToShort(byte[] ba)
	{
		// The one-argument overloads always read little-endian.
		return byteArrayToShortLE(ba);
	}

	/**
	 * 获取Byte类型数组对应的小端int类型值
	 * 
	 * @param ba Byte类型数组
	 * @return 小端int类型值
	 */
	public static int byteArrayToInt(byte[] ba)
	{
		return byteArrayToIntLE(ba);
	}

	/**
	 * 获取Byte类型数组对应的小端long类型值
	 * 
	 * @param ba Byte类型数组
	 * @return 小端long类型值
	 */
	public static long byteArrayToLong(byte[] ba)
	{
		return byteArrayToLongLE(ba);
	}

	/**
	 * 检查给定的文件名是否可读
	 * 
	 * @param fileName 文件名
	 */
	public static boolean checkFileReadable(String fileName)
	{
		// 参数判定
		if (fileName == null)
		{
			// A null name returns false without logging. A missing or unreadable file logs to
			// stderr.
			return false;
		}

		// 文件构造
		File file = new File(fileName);

		// 文件是否存在
		if (!file.exists())
		{
			System.err.println("[Util]文件不存在：" + fileName);
			return false;
		}

		// 文件是否可读
		if (!file.canRead())
		{
			System.err.println("[Util]不具有文件读取权限：" + fileName);
			return false;
		}

		return true;
	}
}
