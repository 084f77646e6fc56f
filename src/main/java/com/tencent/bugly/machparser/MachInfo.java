/*
 * Holds everything parsed for one architecture of a Mach-O file and runs the parse in a fixed
 * order: header check, load commands through MachSymtabInfoReader, symbols through
 * MachSymtabParser, then line info through MachDebugLineInfo. Each stage consumes what the
 * previous one produced, and its result is copied into the public tables only after it succeeds.
 * clear drops those tables while keeping fileName and header, so parseFile() can rebuild them
 * later.
 */
package com.tencent.bugly.machparser;

import com.tencent.bugly.machparser.debugline.MachDebugLineInfo;
import com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry;

import java.util.Vector;

public class MachInfo {
	/**
	 * Header fileType values accepted by checkHeader; any other type makes parseFile() return
	 * false.
	 */
	private static final int DYLIB_FILE_TYPE = 6;
	private static final int DYLIB_STUB_FILE_TYPE = 9;
	private static final int DSYM_FILE_TYPE = 10;
	public boolean is32 = true;

	public boolean isLittleEndian = true;

	public boolean isMach = false;

	public boolean isDSYM = false;

	public String fileName = null;

	public MachHeader header = new MachHeader();
	public MachSymtabInfoReader symtabInfoReader = null;

	public MachDebugLineInfo debugLineInfo = null;

	public MachSymtabParser symtabInfo = null;

	public Vector<MachSymtabParser.MachSymtabEntry> symbolTable = null;

	public Vector<MachDebugLineInfoEntry.MachLineInfoEntry> lineInfoTable = null;

	public Vector<MachSymtabInfoReader.Section> sectionTable = null;

	/**
	 * fileName is still null when this body runs, so nothing is parsed here; MachParser sets
	 * fileName afterwards and calls parseFile() on demand.
	 */
	public MachInfo() {
		if (this.fileName == null) {
			return;
		}
		parseFile();
	}

	public MachInfo(String fileName) {
		parseFile(fileName);
	}

	public void clear() {
		this.symtabInfoReader = null;

		this.debugLineInfo = null;

		this.symtabInfo = null;

		this.symbolTable = null;

		this.lineInfoTable = null;

		this.sectionTable = null;
	}

	/**
	 * Fresh readers are created on every parse, so a repeated parseFile() does not reuse state
	 * from an earlier run.
	 */
	public void init() {
		this.symtabInfoReader = new MachSymtabInfoReader();

		this.debugLineInfo = new MachDebugLineInfo();

		this.symtabInfo = new MachSymtabParser();
	}

	public boolean parseFile() {
		init();

		if (!Util.checkFileReadable(this.fileName)) {
			return false;
		}

		// For a universal file the header reads from the header.offset that MachParser filled in,
		// so that offset must be set first.
		if (!checkHeader(this.fileName)) {
			return false;
		}
		this.is32 = this.header.is32;
		this.isLittleEndian = this.header.isLittleEndian;

		if (!this.symtabInfoReader.parseFile(this.fileName, this.header)) {
			return false;
		}
		this.sectionTable = this.symtabInfoReader.sectionTable;

		// The symbol parser needs the symtab command and section table found while reading the
		// load commands, so this order cannot change.
		if (!this.symtabInfo.parseFile(this.symtabInfoReader.symtabCommand, this.sectionTable,
				this.fileName)) {
			return false;
		}
		this.symbolTable = this.symtabInfo.symbolTable;

		if (!this.debugLineInfo.parseFile(this.symtabInfoReader.debugLineSection, this.fileName)) {
			return false;
		}
		this.lineInfoTable = this.debugLineInfo.lineInfoTable;

		return true;
	}

	public boolean parseFile(String fileName) {
		this.fileName = fileName;
		return parseFile();
	}

	private boolean checkHeader(String fileName) {
		if (!this.header.parseFile(fileName)) {
			System.out.println("[MachParser]文件解析错误：输入的文件不是Mach-O文件！");
			return false;
		}
		// isMach is set before the file-type check, so a Mach-O of an unaccepted type ends with
		// isMach true and isDSYM false.
		this.isMach = true;

		// Only dSYM, dylib and dylib stub files are accepted
		if ((DSYM_FILE_TYPE != this.header.fileType) && (DYLIB_FILE_TYPE != this.header.fileType) && (DYLIB_STUB_FILE_TYPE != this.header.fileType)) {
			System.out.println("[MachParser]文件解析错误：输入的Mach-O文件不具有调试信息！");
			return false;
		}
		// Set for all three accepted types, dylib and dylib stub included, not only dSYM.
		this.isDSYM = true;

		return true;
	}
}
