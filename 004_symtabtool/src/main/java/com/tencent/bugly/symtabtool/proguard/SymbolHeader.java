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
}
