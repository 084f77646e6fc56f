/*
 * Turns one ELF shared object on disk into a symbol table plus identifying data: a build ID as a
 * hex string, an architecture name and an optional version string. The static parse runs the
 * private readers in a fixed order, because each one depends on state an earlier one set.
 * readElfHeader fills elfClass and endian, which parseSectionTable needs, and the sections map it
 * builds is what every later lookup reads. Symbols from the ELF symbol table are merged with DWARF
 * data when the required debug sections are all present. readUuid and readArch run only the part
 * of that sequence they need.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.BinaryFileReader;

import java.util.HashMap;
import java.util.Vector;

public final class ElfFile
{
  private String filePath = null;
  private long elfClass = 0L;
  private long endian = 0L;
  private String uuid = null;
  private String arch = null;
  private String buglyVersion = null;
  /**
   * Keyed by section name and filled by parseSectionTable; it stays null until then, so every
   * reader that looks up a section must run after it.
   */
  private HashMap<String, Section> sections = null;
  /**
   * Symbols read from .symtab or .dynsym; both symbol table builders in parse take them as input.
   */
  private Vector<Symbol> subroutines = null;
  /**
   * Assigned only when parse reaches a non-null merged or fallback table.
   */
  private SymbolTableBuilder symbolTable = null;
  
  public final SymbolTableBuilder getSymbolTable()
  {
    return this.symbolTable;
  }
  
  public final long getElfClass()
  {
    return this.elfClass;
  }
  
  public final String getUuid()
  {
    return this.uuid;
  }
  
  public final String getArch()
  {
    return this.arch;
  }
  
  public final String getBuglyVersion()
  {
    return this.buglyVersion;
  }
  
  private ElfFile(String filePath)
  {
    this.filePath = filePath;
  }
  
  /**
   * Copies class and byte order into this object; the section table reader and the symbol reader
   * take them from these fields, so this must run first.
   */
  private ElfHeader readElfHeader()
  {
    ElfHeader header = ElfHeader.parse(this.filePath);
    if (header == null) {
      return null;
    }
    this.elfClass = header.getElfClass();
    this.endian = header.getEndian();
    return header;
  }
  
  private boolean parseSectionTable(ElfHeader header)
  {
    SectionTableReader reader = new SectionTableReader(this.filePath, this.elfClass, this.endian);
    // The header supplies where the section header table starts, how many entries it has and which
    // entry holds the section names.
    this.sections = reader.readSections(header.getSectionOffset(), header.getSectionCount(), header.getSectionNameIndex());
    if (this.sections == null) {
      return false;
    }
    return true;
  }
  
  /**
   * Reads the raw bytes of .bugly_version as UTF-8; String.trim also drops trailing NUL padding,
   * since it strips every char at or below a space. On a missing section or a short read,
   * buglyVersion stays null and the method returns false.
   */
  private boolean readBuglyVersion()
  {
    Section section = this.sections.get(".bugly_version");
    if (section == null)
    {
      Logger.warn("No .bugly_version section in the elf file");
      return false;
    }
    BinaryFileReader reader = null;
    try
    {
      reader = new BinaryFileReader(this.filePath);
      reader.seek(section.getOffset());
      byte[] content = new byte[(int)section.getSize()];
      if (!reader.readFully(content)) {
        return false;
      }
      this.buglyVersion = new String(content, "utf-8").trim();
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (reader != null) {
        reader.close();
      }
    }
    return false;
  }
  
  /**
   * Steps run in order, and each needs the one before: header, section table, build ID, version
   * and architecture, string table, symbols, then DWARF. Any failure leaves parsed false and
   * returns null.
   */
  public static ElfFile parse(String filePath)
  {
    ElfFile elf = new ElfFile(filePath);
    boolean parsed = false;
    Logger.info("Begin to parse file: %s", elf.filePath);
    ElfHeader header = elf.readElfHeader();
    if (header == null)
    {
      Logger.error("Failed to parse elf header");
    }
    else if (false == elf.parseSectionTable(header))
    {
      Logger.error("Failed to parse section table");
    }
    else if (elf.readBuildId())
    {
      // The version is optional: parse ignores this result, so a missing section only leaves
      // buglyVersion null.
      elf.readBuglyVersion();
      elf.arch = header.getArch();
      // Only the armeabi header value is refined from .ARM.attributes; if that section is missing
      // or the parser returns null, the header's value is kept.
      if (false != "armeabi".equals(elf.arch))
      {
        Section section = elf.sections.get(".ARM.attributes");
        if (section == null)
        {
          Logger.warn("No .ARM.attributes section in the elf file");
        }
        else
        {
          String arch = ArmAttributesParser.parse(elf.filePath, elf.endian, section.getOffset());
          if (arch != null) {
            elf.arch = arch;
          }
        }
      }
      StringTable strtab = null;
      // .strtab is preferred and .dynstr is the fallback; with neither, strtab stays null and
      // parse returns null.
      Section section = elf.sections.get(".strtab");
      if (section == null)
      {
        section = elf.sections.get(".dynstr");
        if (section == null) {
          Logger.error("No string section in the elf file");
        } else {
          strtab = new StringTable(elf.filePath, section.getOffset(), section.getSize());
        }
      }
      else
      {
        strtab = new StringTable(elf.filePath, section.getOffset(), section.getSize());
      }
      if (strtab == null)
      {
        Logger.warn("Please check whether it is a debug SO file");
      }
      else
      {
        boolean symtabStatus = false;
        SymbolReader symbolReader = new SymbolReader(elf.filePath, elf.elfClass, elf.endian);
        // .symtab is preferred and .dynsym is the fallback; the symbol reader resolves names
        // through the string table chosen above.
        section = elf.sections.get(".symtab");
        if (section == null)
        {
          section = elf.sections.get(".dynsym");
          if (section == null) {
            Logger.error("No symtab section in the elf file");
          } else {
            symtabStatus = true;
          }
        }
        else
        {
          symtabStatus = true;
        }
        if (symtabStatus)
        {
          // The entry count is the section size divided by the entry size, e.g. a 4800-byte table
          // with 16-byte entries gives 300 symbols.
          long count = section.getSize() / section.getEntrySize();
          elf.subroutines = symbolReader.readSymbols(section.getOffset(), count, strtab);
          if (elf.subroutines == null) {
            symtabStatus = false;
          } else if (strtab.buffer != null) {
            // release the mapped string table
            strtab.buffer = null;
          }
        }
        if (!symtabStatus)
        {
          Logger.error("Failed to extract subroutine table");
        }
        else
        {
          Logger.info("Successfully parsed the file!");
          Logger.info("Begin to extract symbol table..");
          DwarfInfo dwarf = new DwarfInfo();
          dwarf.setFilePath(elf.filePath);
          // DWARF data needs .debug_abbrev, .debug_info, .debug_line and .debug_str; missing any
          // one sets dwarf to null, and parse then builds the table from the symbols alone.
          // .debug_ranges is optional.
          Section debugAbbrevSection = elf.sections.get(".debug_abbrev");
          if (debugAbbrevSection == null)
          {
            Logger.warn("No debug_abbrev section in the elf file.");
            dwarf = null;
          }
          else
          {
            dwarf.setAbbrevOffset(debugAbbrevSection.getOffset());
            dwarf.setAbbrevSize(debugAbbrevSection.getSize());
            Section infoSection = elf.sections.get(".debug_info");
            if (infoSection == null)
            {
              Logger.warn("No debug_info section in the file.");
              dwarf = null;
            }
            else
            {
              dwarf.setInfoOffset(infoSection.getOffset());
              dwarf.setInfoSize(infoSection.getSize());
              Section lineSection = elf.sections.get(".debug_line");
              if (lineSection == null)
              {
                Logger.warn("No debug_line section in the file.");
                dwarf = null;
              }
              else
              {
                dwarf.setLineOffset(lineSection.getOffset());
                dwarf.setLineSize(lineSection.getSize());
                Section rangesSection = elf.sections.get(".debug_ranges");
                if (rangesSection != null)
                {
                  dwarf.setRangesOffset(rangesSection.getOffset());
                  dwarf.setRangesSize(rangesSection.getSize());
                }
                Section strSection = elf.sections.get(".debug_str");
                if (strSection == null)
                {
                  Logger.warn("No debug_str section in the file.");
                  dwarf = null;
                }
                else
                {
                  dwarf.setStrOffset(strSection.getOffset());
                  dwarf.setStrSize(strSection.getSize());
                }
              }
            }
          }
          SymbolTableBuilder table = null;
          if (dwarf == null)
          {
            Logger.warn("Failed to get DWARF info!");
            // Fallback path: the table comes from the ELF symbols only, without DWARF data.
            table = Section.buildSymbolTable(elf.subroutines);
          }
          else
          {
            // A failed DWARF parse aborts the whole parse with null, unlike missing DWARF
            // sections, which only fall back to the symbols.
            SymbolTableBuilder dwarfTable = DwarfParser.parse(dwarf);
            if (dwarfTable == null)
            {
              Logger.error("Failed to extract symbol table from DWARF section!");
              return null;
            }
            table = Section.mergeSymbolTable(elf.subroutines, dwarfTable);
          }
          // A null from either builder ends with parsed false, so parse returns null.
          if (table == null)
          {
            Logger.error("Failed to merge symbol table!");
            parsed = false;
          }
          else
          {
            elf.symbolTable = table;
            Logger.info("Successfully extracted symbol table!");
            parsed = true;
          }
        }
      }
    }
    else
    {
      Logger.error("Failed to parse SHA-1");
    }
    if (!parsed) {
      return null;
    }
    return elf;
  }
  
  /**
   * Produces uuid as 32 lowercase hex characters from 16 bytes. These come from the GNU build-ID
   * note if present, otherwise from a hash folded out of .text. It returns false, leaving uuid
   * unchanged, when the sections are missing, the note type is wrong or a read fails.
   */
  private boolean readBuildId()
  {
    if (this.sections == null) {
      return false;
    }
    BinaryFileReader reader = null;
    try
    {
      reader = new BinaryFileReader(this.filePath);
      // Starts zeroed, so the XOR fold below begins from all-zero bytes.
      byte[] uuidBytes = new byte[16];
      Section buildIdSection = this.sections.get(".note.gnu.build-id");
      if (buildIdSection == null)
      {
        Section textSection = this.sections.get(".text");
        if (textSection == null) {
          return false;
        }
        // no build-id note: fold up to 4 KiB of .text into 16 bytes by XOR
        long maxSize = 4096L;
        if (textSection.getSize() <= 4096L) {
          maxSize = textSection.getSize();
        }
        reader.seek(textSection.getOffset());
        // Reads whole 16-byte blocks, so a 4096-byte limit gives 256 blocks, and a 20-byte .text
        // gives two blocks, 32 bytes.
        for (int i = 0; i < maxSize; i += 16) {
          for (int j = 0; j < 16; ++j) {
            uuidBytes[j] = ((byte)(uuidBytes[j] ^ reader.readByte()));
          }
        }
      }
      else
      {
        reader.seek(buildIdSection.getOffset());
        // The note header is three 4-byte words: name size, descriptor size and type.
        long noteNameSize = reader.readUnsignedInt();
        long noteDescSize = reader.readUnsignedInt();
        long noteType = reader.readUnsignedInt();
        if (3L != noteType)
        {
          Logger.warn("GNU note type is not GNU_NOTE_TYPE_BUILD_ID(3).");
          return false;
        }
        // pass the 4-byte aligned note name, then keep the last 16 bytes of the descriptor
        reader.seek(noteNameSize + 3L & ~3L);
        // A descriptor longer than 16 bytes, such as a 20-byte one, keeps only its last 16 bytes;
        // a shorter one still gets 16 bytes read.
        if (noteDescSize > 16L) {
          reader.seek(noteDescSize - 16L);
        }
        if (!reader.readFully(uuidBytes)) {
          return false;
        }
      }
      StringBuilder str = new StringBuilder();
      for (byte b : uuidBytes)
      {
        // Masks the byte to 0..255 and zero-pads it, so byte 0x0a becomes "0a" and -1 becomes
        // "ff".
        int value = b & 0xFF;
        if (value < 16) {
          str.append('0');
        }
        str.append(Integer.toHexString(value));
      }
      // uuid is only assigned here, after every read has succeeded.
      this.uuid = str.toString();
    }
    catch (Exception e)
    {
      Logger.error(e.getMessage());
      return false;
    }
    finally
    {
      if (reader != null) {
        reader.close();
      }
    }
    return true;
  }
  
  /**
   * Runs only the header, section table and build-ID steps. It returns null when any of them
   * fails, because readBuildId assigns uuid only at its end.
   */
  public static String readUuid(String filepath)
  {
    ElfFile elf = new ElfFile(filepath);
    ElfHeader header = elf.readElfHeader();
    if (header == null)
    {
      Logger.error("Failed to parse elf header");
      return null;
    }
    if (false == elf.parseSectionTable(header))
    {
      Logger.error("Failed to parse section table");
      return null;
    }
    if (false == elf.readBuildId()) {
      Logger.error("Failed to parse UUID of ELF file");
    }
    return elf.uuid;
  }
  
  /**
   * Reads the section table only when the header says armeabi. If the table or .ARM.attributes is
   * missing, it returns the header value. Otherwise it returns the attributes parser's result as
   * is, which may be null, whereas parse keeps the header value in that case.
   */
  public static String readArch(String filepath)
  {
    ElfFile elf = new ElfFile(filepath);
    ElfHeader header = elf.readElfHeader();
    if (header == null)
    {
      Logger.error("Failed to parse elf header");
      return null;
    }
    String arch = header.getArch();
    if (false == "armeabi".equals(arch)) {
      return arch;
    }
    if (false == elf.parseSectionTable(header))
    {
      Logger.error("Failed to parse section table");
      return arch;
    }
    Section section = elf.sections.get(".ARM.attributes");
    if (section == null)
    {
      Logger.error("No .ARM.attributes section in the elf file");
      return arch;
    }
    return ArmAttributesParser.parse(filepath, elf.endian, section.getOffset());
  }
}
