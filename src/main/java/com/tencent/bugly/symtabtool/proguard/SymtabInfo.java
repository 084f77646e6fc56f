/*
 * Plain holder for what SymtabFile.fromInfo needs to name and write a symbol table file: a caller
 * fills it through the setters and fromInfo reads it through the getters. Fields start as null or
 * 0, and none is checked here.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class SymtabInfo {

    // 符号表要导出的文件路径
    private String filePath = null;
    // 文件类型
    private String type = null;
    // 位数（32/64）
    private long bitness = 0;
    // 架构
    private String arch = null;
    // So名称
    private String module = null;
    // UUID
    private String uuid = null;
    // SHA1
    private String sha1 = null;
    // So版本信息
    private String soVersion = null;
    // 符号表
    private SymbolTableBuilder symtab = null;
    // 基地址
    private long baseAddress = 0;
    // 工具版本
    private String toolVersion = null;

    public final String getToolVersion() {
        return toolVersion;
    }

    /**
     * Path of the source file; the output file is written to its parent directory.
     */
    public final String getFilePath() {
        return filePath;
    }

    public final String getModule() {
        return module;
    }

    public final String getArch() {
        return arch;
    }

    /**
     * Only 32 or 64 gives a usable format string in fromInfo.
     */
    public final long getBitness() {
        return bitness;
    }

    /**
     * fromInfo and writeFile recognise only "ELF" and "Mach-O"; any other value means no file is
     * written.
     */
    public final String getType() {
        return type;
    }

    public final String getUuid() {
        return uuid;
    }

    public final String getSha1() {
        return sha1;
    }

    public final String getSoVersion() {
        return soVersion;
    }

    /**
     * Must be set before fromInfo, because writeFile calls getSymbolCount and next on it.
     */
    public final SymbolTableBuilder getSymtab() {
        return symtab;
    }

    /**
     * Added to every address for ELF and subtracted for other types; the default of 0 leaves
     * addresses unchanged.
     */
    public final long getBaseAddress() {
        return baseAddress;
    }

    public final void setModule(String newValue) {
        module = newValue;
    }

    public final void setArch(String newValue) {
        arch = newValue;
    }

    public final void setBitness(long newValue) {
        bitness = newValue;
    }

    public final void setFilePath(String newValue) {
        filePath = newValue;
    }

    public final void setUuid(String newValue) {
        uuid = newValue;
    }

    public final void setSha1(String newValue) {
        sha1 = newValue;
    }

    public final void setSoVersion(String newValue) {
        soVersion = newValue;
    }

    public final void setType(String newValue) {
        type = newValue;
    }

    public final void setSymtab(SymbolTableBuilder newValue) {
        symtab = newValue;
    }

    public final void setBaseAddress(long newValue) {
        baseAddress = newValue;
    }

    public final void setToolVersion(String newValue) {
        toolVersion = newValue;
    }
}
