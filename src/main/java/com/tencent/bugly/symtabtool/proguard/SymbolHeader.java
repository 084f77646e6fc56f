package com.tencent.bugly.symtabtool.proguard;

/**
 * 符号文件头部的六个字段.
 */
public final class SymbolHeader {
	public String file = null;
	public String format = null;
	public String appId = null;
	public String appVersion = null;
	public String arch = null;
	public String symbols = null;

	/**
	 * The six "key:\tvalue" lines, as SymbolZipBuilder writes them. The flag is not used.
	 */
	public String getString(boolean supportPreBuglyq) {
		return "File:\t" + file + "\nFormat:\t" + format + "\nAppID:\t" + appId + "\nAppVer:\t" + appVersion
				+ "\nArch:\t" + arch + "\nSymbols:\t" + symbols + "\n";
	}
}
