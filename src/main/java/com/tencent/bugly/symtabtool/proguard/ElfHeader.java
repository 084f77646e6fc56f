/*
 * Reads the ELF identification and file header of one file and keeps only its class (32 or 64),
 * byte order, architecture name and the location of the section header table. parse opens a
 * reader, decodes the fields in standard order and closes the reader before returning, whether or
 * not parsing succeeded, so a returned header holds no open file. Machine codes become
 * architecture names through a static table; isElfFile checks only the four magic bytes.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;

import java.io.IOException;
import java.util.HashMap;

public final class ElfHeader
{
  private String filePath = null;
  private BinaryFileReader reader = null;
  private long elfClass = 0L;
  private long endian = 0L;
  private byte[] ident = new byte[16];
  private long machine = 0L;
  private String arch = null;
  
  public final long getElfClass()
  {
    return this.elfClass;
  }
  
  public final long getEndian()
  {
    return this.endian;
  }
  
  public final String getArch()
  {
    return this.arch;
  }
  
  private long sectionOffset = 0L;
  private long sectionCount = 0L;
  private long sectionNameIndex = 0L;
  
  public final long getSectionOffset()
  {
    return this.sectionOffset;
  }
  
  public final long getSectionCount()
  {
    return this.sectionCount;
  }
  
  public final long getSectionNameIndex()
  {
    return this.sectionNameIndex;
  }
  
  private ElfHeader(String filePath)
  {
    this.filePath = filePath;
  }
  
  private boolean openReader()
  {
    if ((this.reader != null) && (false != this.reader.close())) {
      this.reader = null;
    }
    try
    {
      this.reader = new BinaryFileReader(this.filePath);
      return true;
    }
    catch (Exception e)
    {
      Logger.logError(e);
    }
    return false;
  }
  
  /**
   * Compares the first four bytes with the ELF magic 0x7F 'E' 'L' 'F'.
   */
  private static boolean isElfMagic(byte[] content)
  {
    if (content.length < 3) {
      return false;
    }
    if (127 != content[0]) {
      return false;
    }
    if (69 != content[1]) {
      return false;
    }
    if (76 != content[2]) {
      return false;
    }
    if (70 != content[3]) {
      return false;
    }
    return true;
  }
  
  private boolean parseHeader()
  {
    boolean ok = true;
    // The 16-byte identification is read before any multi-byte field, because it decides the width
    // and byte order of those fields.
    if (false == this.reader.readFully(this.ident))
    {
      Logger.error("Faile to parse elf indentification");
      ok = false;
    }
    if (ok && (false == isElfMagic(this.ident)))
    {
      Logger.error("Not a elf file: %s", this.filePath);
      ok = false;
    }
    if (ok)
    {
      // Identification byte 4: 1 gives 32, 2 gives 64, and any other value is rejected.
      this.elfClass = (1 == this.ident[4] ? 32L : 2 == this.ident[4] ? 64L : 0L);
      if (this.elfClass == 0L)
      {
        Logger.error("File format error: 0x%x", this.ident[4]);
        ok = false;
      }
    }
    if (ok)
    {
      // Identification byte 5: 1 gives LITTLE_ENDIAN, 2 gives 0, and any other value gives
      // ENDIAN_ERROR. The reader is switched to this order before the remaining fields are read.
      this.endian = (1 == this.ident[5] ? BinaryFileReader.LITTLE_ENDIAN : 2 == this.ident[5] ? 0L : BinaryFileReader.ENDIAN_ERROR);
      if (BinaryFileReader.ENDIAN_ERROR == this.endian)
      {
        Logger.error("Endian error: 0x%x", this.ident[5]);
        ok = false;
      }
    }
    if (ok) {
      this.reader.setEndian(this.endian);
    }
    if (!ok)
    {
      Logger.error("Faile to parse header indent of elf");
      return false;
    }
    try
    {
      // Skips the object type; the next short is the machine code.
      this.reader.readUnsignedShort();
      this.machine = this.reader.readUnsignedShort();
      String name = archNames.get(Long.valueOf(this.machine));
      // Both MIPS machine codes map to "mips", and a 64-bit class turns that into "mips64". A machine
      // missing from the table leaves the arch null.
      if ((64L == this.elfClass) && ("mips".equals(name))) {
        name = "mips64";
      }
      this.arch = name;
      // Skips the version, then the entry point and the program header offset, which take 4 bytes
      // each in 32-bit files and 8 in 64-bit files, before reading the section header offset.
      this.reader.readUnsignedInt();
      if (32L == this.elfClass)
      {
        this.reader.readUnsignedInt();
        this.reader.readUnsignedInt();
        this.sectionOffset = this.reader.readUnsignedInt();
      }
      else if (64L == this.elfClass)
      {
        this.reader.readLong();
        this.reader.readLong();
        this.sectionOffset = this.reader.readLong();
      }
      else
      {
        Logger.error("File format error");
        return false;
      }
      // Skips the flags, the header size, the program header entry size and count, and the section
      // header entry size, leaving the section count and the name-table index.
      this.reader.readUnsignedInt();
      this.reader.readUnsignedShort();
      this.reader.readUnsignedShort();
      this.reader.readUnsignedShort();
      this.reader.readUnsignedShort();
      this.sectionCount = this.reader.readUnsignedShort();
      this.sectionNameIndex = this.reader.readUnsignedShort();
      return true;
    }
    catch (IOException e)
    {
      Logger.logError(e);
    }
    return false;
  }
  
  public static ElfHeader parse(String filePath)
  {
    ElfHeader header = new ElfHeader(filePath);
    boolean ok = false;
    if ((false != header.openReader()) && (false != header.parseHeader())) {
      ok = true;
    }
    // The reader is closed on success and failure alike.
    if ((header.reader != null) && (false != header.reader.close())) {
      header.reader = null;
    }
    if (!ok) {
      return null;
    }
    return header;
  }
  
  /**
   * Maps a machine code to an architecture name; the static block below fills it, and codes
   * missing from it give a null arch.
   */
  private static final HashMap<Long, String> archNames = new HashMap();
  
  /**
   * Returns false, after logging, when the file cannot be opened; a file shorter than four bytes
   * also gives false.
   */
  public static boolean isElfFile(String path)
  {
    try
    {
      BinaryFileReader reader = new BinaryFileReader(path);
      byte[] bytes = new byte[4];
      boolean read = reader.readFully(bytes);
      reader.close();
      if (false == read) {
        return false;
      }
      return isElfMagic(bytes);
    }
    catch (Exception e)
    {
      Logger.error(e.getMessage());
    }
    return false;
  }
  
  static
  {
    archNames.put(new Long(3L), "x86");
    archNames.put(new Long(7L), "x86");
    archNames.put(new Long(8L), "mips");
    archNames.put(new Long(10L), "mips");
    archNames.put(new Long(40L), "armeabi");
    archNames.put(new Long(62L), "x86_64");
    archNames.put(new Long(183L), "arm64-v8a");
  }
}
