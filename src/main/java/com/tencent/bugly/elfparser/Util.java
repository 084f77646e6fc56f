/*
 * Static helpers for skipping ahead in a stream, decoding byte arrays into integers in either byte
 * order, reading NUL-terminated text, formatting elapsed time and printing values in hex. Integer
 * decoding is layered: the short and int decoders check the array length, then call the next wider
 * decoder and cast its long result down.
 */
package com.tencent.bugly.elfparser;

import java.io.BufferedInputStream;
import java.io.IOException;

public class Util {
	/**
	 * Byte widths of the Java integer types: 8, 4 and 2.
	 */
	public static final int LONG_BYTES_NUMBER = Long.SIZE / Byte.SIZE;
	public static final int INT_BYTES_NUMBER = Integer.SIZE / Byte.SIZE;
	public static final int SHORT_BYTES_NUMBER = Short.SIZE / Byte.SIZE;
	
	public static final int BYTE_FIX = 0x000000FF;
	public static final int SHORT_FIX = 0x0000FFFF;
	public static final int INT_FIX = 0xFFFFFFFF;
	
	/**
	 * 跳过BufferedInputStream数据
	 * @param bis BufferedInputStream
	 * @param num 要跳过的字节数
	 * @return 是否跳过成功
	 */
	public static boolean skipBufferedInputStream(BufferedInputStream bis, long num) {
		// A null stream gives false; a zero or negative count returns true without touching the
		// stream.
		if(bis == null){
			return false;
		}
		
		long numShouldSkip = num;
		while (numShouldSkip > 0) {
			try {
				// skip may move fewer bytes than asked, so the loop repeats until the full count
				// has been subtracted.
				numShouldSkip -= bis.skip(numShouldSkip);
			} catch (IOException e) {
				System.err.println("[Util]移动文件指针出错：" + e.getMessage());
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 获取用时字符串
	 * @param time 用时，以纳秒为单位
	 * @return 用时字符串
	 */
	public static String getUsedTimeString(long time) {

		String ret = null;
		
		// Picks the largest unit the value strictly exceeds and truncates: 2,500,000 ns gives
		// "2毫秒", while exactly 1,000,000 ns falls through to "1000微秒".
		if (time > 1000000000) {

			time = time / 1000000000;
			ret = String.valueOf(time) + "秒";

		} else if (time > 1000000) {

			time = time / 1000000;
			ret = String.valueOf(time) + "毫秒";

		} else if (time > 1000) {

			time = time / 1000;
			ret = String.valueOf(time) + "微秒";

		} else {

			ret = String.valueOf(time) + "纳秒";

		}

		return ret;
	}
	
	/**
	 * 改变文件名后缀
	 * @param filename
	 * @param newSuffix eg. .xml
	 * @return 替换后缀后的文件名
	 */
	public static String changeFileSuffix(String filename, String newSuffix) {
		if (filename == null || filename.isEmpty()) {
			return filename;
		}

		String ret = "";

		// A dot at position 0 is not treated as a suffix, so ".bashrc" with ".xml" becomes
		// ".bashrc.xml", while "a.so" becomes "a.xml".
		if (filename.lastIndexOf(".") > 0) {
			ret = filename.substring(0, filename.lastIndexOf("."));
		} else {
			ret = filename;
		}

		ret = ret + newSuffix;

		return ret;
	}
	
	
	/**
	 * 将char数组转为字符串
	 * 
	 * @param ba
	 *            char数组
	 * @return 字符串
	 */
	public static String byteArraytoString(byte[] ba){
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < ba.length; i++){
			// 字符串以空字符结束，如果遇到空字符则立即返回
			if(ba[i] == 0){
				return sb.toString();
			}
			sb.append((char)ba[i]);
		}
		
		return sb.toString();
	}
	
	/**
	 * 比较两个数组的值是否相同
	 * 
	 * @param baA
	 *            第1个数组名
	 * @param baB
	 *            第2个数组
	 * @return 两个数组中的值是否相同
	 */
	public static boolean byteArrayCompare(byte[] baA, byte[] baB) {
		// 数组长度都不同，则一定不同。
		if ((baA.length != baB.length)) {
			// A null array throws NullPointerException here, before the try block.
			return false;
		}

		try {
			for (int i = 0; i < baA.length; i++) {
				// 如果有一个字节不同，则不同。
				if (baA[i] != baB[i]) {
					return false;
				}
			}
			// 全部字节相同，则相同。
			return true;

		} catch (Exception e) {
			System.err.println("[Util]compare错误，请检查！");
			e.printStackTrace();
		}

		return true;
	}
	
	
	/**
	 * The endian-aware overloads only dispatch; the private decoders below do the work.
	 */
	public static short byteArrayToShort(byte[] ba, boolean isLittleEndian) {
		if (isLittleEndian) {
			return byteArrayToShortLE(ba);
		} else {
			return byteArrayToShortBE(ba);
		}
	}

	public static int byteArrayToInt(byte[] ba, boolean isLittleEndian) {
		if (isLittleEndian) {
			return byteArrayToIntLE(ba);
		} else {
			return byteArrayToIntBE(ba);
		}
	}

	public static long byteArrayToLong(byte[] ba, boolean isLittleEndian) {
		if (isLittleEndian) {
			return byteArrayToLongLE(ba);
		} else {
			return byteArrayToLongBE(ba);
		}
	}

	/**
	 * Arrays shorter than the type width are accepted and zero-extended; a null or over-long array
	 * returns -1, the same value that decoding bytes FF FF gives.
	 */
	private static short byteArrayToShortLE(byte[] ba) {
		if ((ba == null) || (ba.length > SHORT_BYTES_NUMBER)) {
			return -1;
		}

		return (short) byteArrayToIntLE(ba);
	}

	private static int byteArrayToIntLE(byte[] ba) {
		if ((ba == null) || (ba.length > INT_BYTES_NUMBER)) {
			return -1;
		}

		return (int) byteArrayToLongLE(ba);
	}

	private static long byteArrayToLongLE(byte[] ba) {
		if ((ba == null) || (ba.length > LONG_BYTES_NUMBER)) {
			return -1;
		}

		try {
			long ret = 0;
			// Walks from the last byte to the first so the last byte ends up most significant:
			// {0x34, 0x12} gives 0x1234; an empty array gives 0.
			for (int i = ba.length - 1; i >= 0; i--) {
				ret <<= 8;
				// Masking with 0xFF stops a negative byte from sign-extending over the bits
				// already shifted in.
				ret |= ba[i] & 0XFFl;
			}
			return ret;
		} catch (Exception e) {
			System.err.println("[Util]byte数组转整型出错："+e.getMessage());
			return -1;
		}
	}

	private static short byteArrayToShortBE(byte[] ba) {
		if ((ba == null) || (ba.length > SHORT_BYTES_NUMBER)) {
			return -1;
		}
		
		return (short)byteArrayToIntBE(ba);
	}

	private static int byteArrayToIntBE(byte[] ba) {
		if ((ba == null) || (ba.length > INT_BYTES_NUMBER)) {
			return -1;
		}
		
		return (int)byteArrayToLongBE(ba);
	}

	private static long byteArrayToLongBE(byte[] ba) {
		if ((ba == null) || (ba.length > LONG_BYTES_NUMBER)){
			return -1;
		}
		try {
			long ret = 0;
			
			// Walks from the first byte so it ends up most significant: {0x12, 0x34} gives 0x1234.
			for (int i = 0; i < ba.length; i++) {
				ret <<= 8;
				ret |= ba[i] & 0XFFl;
			}
			
			return ret;
		} catch (Exception e) {
			System.err.println("[Util]byte数组转整型出错："+e.getMessage());
			return -1;
		}
	}
	
	// 默认按小端序解析
	public static short byteArrayToShort(byte[] ba) {
		return byteArrayToShortLE(ba);
	}

	public static int byteArrayToInt(byte[] ba) {
		return byteArrayToIntLE(ba);
	}

	public static long byteArrayToLong(byte[] ba) {
		return byteArrayToLongLE(ba);
	}

	public static void printHexString(byte b) {
		// For a negative byte %x prints its two's-complement form at byte width, so (byte)-1
		// prints as 0xff.
		System.out.printf("0x%02x ", b);
	}

	public static void printHexString(short s) {
		System.out.printf("0x%04x ", s);
	}

	public static void printHexString(int i) {
		System.out.printf("0x%08x ", i);
	}

	public static void printHexString(long i) {
		System.out.printf("0x%016x ", i);
	}

	public static void printString(byte[] ba) {

		if (ba == null) {
			return;
		}

		try {
			for (int i = 0; i < ba.length; i++) {
				// Unlike byteArraytoString this prints the whole array, NUL bytes included, with
				// the same byte-to-char cast.
				System.out.printf("%c", (char)ba[i]);
			}
		} catch (Exception e) {
			System.out.println("[Util]printString错误，请检查！");
			e.printStackTrace();
		}
	}

	public static void printHexString(byte[] ba) {

		if (ba == null) {
			return;
		}

		try {
			for (int i = 0; i < ba.length; i++) {
				printHexString(ba[i]);
			}
		} catch (Exception e) {
			System.out.println("[Util]printHexString错误，请检查！");
			e.printStackTrace();
		}
	}

    public static void printHexString(String str, byte b) {
    	System.out.print(str);
    	printHexString(b);
    	System.out.print('\n');
    }

    public static void printHexString(String str, short s) {
    	System.out.print(str);
    	printHexString(s);
    	System.out.print('\n');
    }

    public static void printHexString(String str, int i) {
    	System.out.print(str);
    	printHexString(i);
    	System.out.print('\n');
    }

    public static void printHexString(String str, long i) {
    	System.out.print(str);
    	printHexString(i);
    	System.out.print('\n');
    }

    public static void printHexString(String str, byte[] ba) {
    	// A null array prints nothing, not even the label.
    	if(ba == null){
    		return;
    	}
    	
    	System.out.print(str);
    	printHexString(ba);
    	System.out.print('\n');
    }
}
