/*
 * Turns a Mach-O debug-symbol file into a zip holding one text symbol table per architecture.
 * analyze reads an arch-to-uuid map, parses the file with MachFatParser and records its format,
 * then buildSymbolZip walks the architectures. For each one, writeSymbolTmp merges symbol-table
 * entries with line-program symbols into a shared temp file, and writeArchSymbols copies that file
 * behind a header into a zip entry. The finished zip is renamed with arch and uuid suffixes, and
 * getZipPath returns the resulting path. analyze must set fileFormat and archUuids before any
 * entry is written.
 */
package com.tencent.bugly.symtabtool.mach;

import com.tencent.bugly.symtabtool.proguard.LineProgramParser;
import com.tencent.bugly.symtabtool.proguard.LineRecord;
import com.tencent.bugly.symtabtool.proguard.Logger;
import com.tencent.bugly.symtabtool.proguard.MachFatParser;
import com.tencent.bugly.symtabtool.proguard.MachParser;
import com.tencent.bugly.symtabtool.proguard.MachSymtabParser;
import com.tencent.bugly.symtabtool.proguard.SymbolHeader;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SymbolZipBuilder
{
  private String sourcePath = null;
  private String outputPath = null;
  private String symbolPrefix = null;
  /**
   * Scratch file shared by every architecture: writeSymbolTmp rewrites it and writeArchSymbols
   * copies and then deletes it, so architectures have to be handled one at a time.
   */
  private String tmpPath = null;
  private String fileType = null;
  private String fileFormat = null;
  /**
   * Maps arch name to uuid; filled by analyze and read by buildSymbolZip.
   */
  private Map<String, String> archUuids = null;
  private String zipPath;
  
  public SymbolZipBuilder(String sourcePath, String outputPath)
  {
    this.sourcePath = sourcePath;
    this.outputPath = outputPath;
    // Every ".zip" in the path becomes ".tmp", e.g. "out/app.zip" gives "out/app.tmp".
    this.tmpPath = this.outputPath.replace(".zip", ".tmp");
    String name = new File(this.sourcePath).getName();
    try
    {
      // The file name is URL-encoded, as the arch and uuid are in the entry name.
      this.symbolPrefix = ("buglySymbol&" + URLEncoder.encode(name, "utf-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      // If encoding fails, symbolPrefix stays null and string concatenation makes later entry
      // names begin with "null".
      e.printStackTrace();
    }
  }
  
  /*
   * Merges the symbol table entries with the line program symbols and writes
   * the resulting records to the temporary file. Returns the number of
   * written records, or -1 on failure.
   */
  private long writeSymbolTmp(MachParser machParser)
  {
    if (machParser == null) {
      return -1L;
    }
    long count = 0L;
    BufferedWriter writer = null;
    try
    {
      // Opening the stream truncates whatever a previous architecture left in the temp file.
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.tmpPath)), "UTF-8"));
      MachSymtabParser.SymtabEntry entry = null;
      MachSymtabParser.SymtabEntry prevEntry = null;
      LineRecord record = null;
      // pending is a line record whose end is not known yet; its length is set when the next
      // record starts. held is the latest zero-size marker seen inside a methods or plt range,
      // waiting for a sized record to give it a functionName.
      LineRecord pending = null;
      LineRecord held = null;
      boolean inRange = false;
      int symbolIndex = 0;
      // Single merge pass in which i moves over symbol-table entries and symbolIndex only moves
      // forward over line-program symbols. Stored addresses are offsets from the text segment's
      // vmaddr.
      LineProgramParser.Symbol symbol = machParser.symbols.get(0);
      int symbolCount = machParser.symbols.size();
      long baseAddress = machParser.commandParser.textSegment.vmaddr;
      int entryCount = machParser.symtabEntries.size();
      for (int i = 0; i < entryCount; i++)
      {
        // Once the line symbols run out, every later entry is skipped, so entry keeps the last one
        // examined for the final flush below.
        if (symbol == null) {
          continue;
        }
        entry = machParser.symtabEntries.get(i);
        // An entry that starts before the end of the last entry that spanned line symbols is
        // dropped as an overlap.
        if ((prevEntry != null) && (entry.value < prevEntry.endAddress)) {
          continue;
        }
        // The entry ends within the current line symbol, so the pending line record is closed at
        // prevEntry's end and the entry becomes a record of its own.
        if (entry.endAddress <= symbol.endAddress)
        {
          if (pending != null)
          {
            // Despite its name, length holds an end offset, not a size.
            pending.length = (prevEntry.endAddress - baseAddress);
            // Equal start and end means a zero-size marker. Inside a methods or plt range it is
            // held; outside one, the held marker is written and cleared.
            if (pending.address == pending.length)
            {
              if (inRange)
              {
                held = pending;
              }
              else
              {
                if (held != null)
                {
                  writer.write(held.format(false));
                  count += 1L;
                }
                held = null;
              }
            }
            else
            {
              // A sized record completes a held marker that has no functionName yet: the marker
              // takes this record's name and is written, then the record is written under the
              // marker's name.
              if (held != null)
              {
                if (held.functionName == null)
                {
                  held.functionName = pending.symbol;
                  writer.write(held.format(false));
                  count += 1L;
                }
                pending.symbol = held.symbol;
              }
              writer.write(pending.format(false));
              count += 1L;
            }
          }
          pending = null;
          record = new LineRecord();
          // With vmaddr 0x1000 and an entry spanning 0x1010 to 0x1040, the record gets address
          // 0x10 and length 0x40.
          record.address = (entry.value - baseAddress);
          record.length = (entry.endAddress - baseAddress);
          record.symbol = entry.name;
          // The range flag is updated before the zero-size test, so a "methods" marker itself
          // counts as inside the range.
          inRange = inMethodRange(record, inRange);
          if (record.address == record.length)
          {
            if (inRange)
            {
              held = record;
            }
            else
            {
              if (held != null)
              {
                writer.write(held.format(false));
                count += 1L;
              }
              held = null;
            }
          }
          else
          {
            if (held != null)
            {
              if (held.functionName == null)
              {
                held.functionName = record.symbol;
                writer.write(held.format(false));
                count += 1L;
              }
              record.symbol = held.symbol;
            }
            writer.write(record.format(false));
            count += 1L;
          }
        }
        else
        {
          // The entry runs past the current line symbol, so one record is made per line-symbol end
          // until the symbols reach the entry's end. Each record carries the entry's name.
          while ((symbol != null) && (symbol.endAddress < entry.endAddress))
          {
            // When the symbol's end equals pending's stored address, pending is closed at the last
            // record's address and no new record starts.
            if ((pending != null) && (symbol.endAddress == pending.address))
            {
              pending.length = record.address;
              if (pending.address == pending.length)
              {
                if (inRange)
                {
                  held = pending;
                }
                else
                {
                  if (held != null)
                  {
                    writer.write(held.format(false));
                    count += 1L;
                  }
                  held = null;
                }
              }
              else
              {
                if (held != null)
                {
                  if (held.functionName == null)
                  {
                    held.functionName = pending.symbol;
                    writer.write(held.format(false));
                    count += 1L;
                  }
                  pending.symbol = held.symbol;
                }
                writer.write(pending.format(false));
                count += 1L;
              }
              pending = null;
            }
            else
            {
              record = new LineRecord();
              // The new line record starts where the line symbol ends and takes that symbol's
              // source file and line span.
              record.address = (symbol.endAddress - baseAddress);
              record.sourceFile = symbol.sourceFile;
              record.lineStart = symbol.lineStart;
              record.lineEnd = symbol.lineEnd;
              record.symbol = entry.name;
              inRange = inMethodRange(record, inRange);
              // The previous pending record ends exactly where this one begins.
              if (pending != null)
              {
                pending.length = record.address;
                if (pending.address == pending.length)
                {
                  if (inRange)
                  {
                    held = pending;
                  }
                  else
                  {
                    if (held != null)
                    {
                      writer.write(held.format(false));
                      count += 1L;
                    }
                    held = null;
                  }
                }
                else
                {
                  if (held != null)
                  {
                    if (held.functionName == null)
                    {
                      held.functionName = pending.symbol;
                      writer.write(held.format(false));
                      count += 1L;
                    }
                    pending.symbol = held.symbol;
                  }
                  writer.write(pending.format(false));
                  count += 1L;
                }
              }
              pending = record;
            }
            symbolIndex += 1;
            // Past the last line symbol, symbol becomes null, which ends this loop and causes the
            // outer loop to skip every later entry.
            if (symbolIndex < symbolCount) {
              symbol = machParser.symbols.get(symbolIndex);
            } else {
              symbol = null;
            }
          }
          // prevEntry is set only here, so the overlap check and the close-out at prevEntry's end
          // refer to the last entry that spanned line symbols.
          prevEntry = entry;
        }
      }
      // The last pending record ends at the end of the last entry examined. If it has zero size, a
      // held marker is written only when the walk is outside a range.
      if (pending != null)
      {
        pending.length = (entry.endAddress - baseAddress);
        if (pending.address == pending.length)
        {
          if ((!inRange) && (held != null))
          {
            writer.write(held.format(false));
            count += 1L;
          }
        }
        else
        {
          if (held != null)
          {
            if (held.functionName == null)
            {
              held.functionName = pending.symbol;
              writer.write(held.format(false));
              count += 1L;
            }
            pending.symbol = held.symbol;
          }
          writer.write(pending.format(false));
          count += 1L;
        }
      }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      return -1L;
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      return -1L;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return -1L;
    }
    finally
    {
      // Closing in finally flushes buffered output on success and releases the file after a
      // failure.
      if (writer != null) {
        try
        {
          writer.close();
        }
        catch (IOException ignored) {}
      }
    }
    return count;
  }
  
  /**
   * Tracks whether the walk is between the start and end markers of a methods or plt section.
   * "methods" or "plt" switches it on, "methods_end" or "plt_end" switches it off, and any other
   * name keeps the current state.
   */
  private static boolean inMethodRange(LineRecord record, boolean current)
  {
    if (record == null) {
      return current;
    }
    String symbol = record.symbol;
    if (("methods".equals(symbol)) || ("plt".equals(symbol))) {
      return true;
    }
    if (("methods_end".equals(symbol)) || ("plt_end".equals(symbol))) {
      return false;
    }
    return current;
  }
  
  /**
   * Produces one zip entry for an architecture: six tab-separated header lines, with the record
   * count in Symbols, followed by the temp file's bytes. Returns false if the temp file could not
   * be built or any step of the copy throws.
   */
  private boolean writeArchSymbols(MachParser machParser, String arch, String uuid, ZipOutputStream zipStream)
  {
    SymbolHeader header = new SymbolHeader();
    header.file = this.sourcePath;
    header.format = this.fileFormat;
    header.appId = "unknown";
    header.appVersion = "unknown";
    header.arch = arch;
    header.symbols = "0";
    long count = writeSymbolTmp(machParser);
    if (count < 0L) {
      return false;
    }
    Logger.info("create symbol tmp success");
    header.symbols = String.valueOf(count);
    File tmpFile = new File(this.tmpPath);
    BufferedInputStream input = null;
    String entryName = null;
    try
    {
      // For a source named "My App" and arch arm64 this gives "buglySymbol&My+App&arm64&" plus the
      // encoded uuid plus ".symbol".
      entryName = this.symbolPrefix + "&" + URLEncoder.encode(arch, "utf-8") + "&" + URLEncoder.encode(uuid, "utf-8") + ".symbol";
    }
    catch (UnsupportedEncodingException e)
    {
      if (!Logger.logError(e)) {
        e.printStackTrace();
      }
    }
    try
    {
      input = new BufferedInputStream(new FileInputStream(tmpFile));
      zipStream.putNextEntry(new ZipEntry(entryName));
      StringBuilder text = new StringBuilder();
      text.append("File:\t").append(header.file).append("\n");
      text.append("Format:\t").append(header.format).append("\n");
      text.append("AppID:\t").append(header.appId).append("\n");
      text.append("AppVer:\t").append(header.appVersion).append("\n");
      text.append("Arch:\t").append(header.arch).append("\n");
      text.append("Symbols:\t").append(header.symbols).append("\n");
      // The header is written first, so it precedes the copied records in the entry.
      zipStream.write(text.toString().getBytes("utf-8"));
      byte[] buffer = new byte[2048];
      for (;;)
      {
        int read = input.read(buffer);
        if (read == -1) {
          break;
        }
        zipStream.write(buffer, 0, read);
      }
      zipStream.closeEntry();
      // The temp file is deleted once copied; if deletion fails, it is scheduled for removal when
      // the JVM exits.
      if ((tmpFile.exists()) && (tmpFile.canWrite()) && (!tmpFile.delete())) {
        tmpFile.deleteOnExit();
      }
      Logger.info("create symbol zip success %s , %s", this.outputPath, entryName);
      return true;
    }
    catch (Throwable e)
    {
      // Throwable is caught, so any runtime error in the copy also yields false instead of
      // propagating.
      Logger.error("symbol file create fail!");
      e.printStackTrace();
      return false;
    }
    finally
    {
      if (input != null) {
        try
        {
          input.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Null until buildSymbolZip reaches its rename step; after that it is the renamed path, or the
   * original output path if renaming failed.
   */
  public final String getZipPath()
  {
    return this.zipPath;
  }
  
  /**
   * A missing uuid, parser or debug info aborts the whole build with false and leaves a partly
   * written zip. A failed entry is only logged and gets no suffix.
   */
  private boolean buildSymbolZip(MachFatParser fatParser)
  {
    ZipOutputStream zipStream = null;
    try
    {
      StringBuilder suffix = new StringBuilder();
      zipStream = new ZipOutputStream(new FileOutputStream(this.outputPath));
      for (int i = 0; i < fatParser.archNames.size(); i++)
      {
        String arch = fatParser.archNames.get(i);
        String uuid = this.archUuids.get(arch);
        if (uuid == null)
        {
          Logger.error("arch %s not found uuid!", arch);
          return false;
        }
        MachParser machParser = fatParser.getParser(arch);
        if (machParser == null)
        {
          Logger.error("arch %s , not found mach info", arch);
          return false;
        }
        if (!machParser.hasDebugInfo)
        {
          Logger.error("arch %s ,Mach-O file is not dSYN file!", arch);
          return false;
        }
        if (!writeArchSymbols(machParser, arch, uuid, zipStream))
        {
          Logger.error("create symbol arch %s fail", arch);
        }
        else
        {
          Logger.info("create arch %s success", arch);
          // Each written arch adds "&arch-" plus the first five uuid characters. A uuid shorter
          // than five throws, and the catch below turns that into false.
          suffix.append("&");
          suffix.append(arch);
          suffix.append("-");
          suffix.append(uuid.substring(0, 5));
        }
      }
      // Closing here writes the zip's central directory before the rename; the second close in
      // finally then does nothing.
      zipStream.close();
      File zipFile = new File(this.outputPath);
      // E.g. "out/app.zip" with arm64 uuid "1A2B3C…" becomes "out/app&arm64-1A2B3.zip".
      File renamedFile = new File(zipFile.getParentFile(), zipFile.getName().replace(".zip", "") + suffix.toString() + ".zip");
      if (renamedFile.exists()) {
        // An existing target is removed first, so renameTo is not blocked by a leftover file from
        // an earlier run.
        renamedFile.delete();
      }
      if (zipFile.renameTo(renamedFile)) {
        this.zipPath = renamedFile.getAbsolutePath();
      } else {
        this.zipPath = zipFile.getAbsolutePath();
      }
      return true;
    }
    catch (Throwable e)
    {
      Logger.error("create symbol zip fail!");
      if (!Logger.logError(e)) {
        e.printStackTrace();
      }
      return false;
    }
    finally
    {
      if (zipStream != null) {
        try
        {
          zipStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Entry point; it must return true before getZipPath gives a path. It fails early if no
   * arch/uuid pairs are found or the parse fails.
   */
  public final boolean analyze()
  {
    Logger.info("start to analytic mach file %s", this.sourcePath);
    try
    {
      FileInputStream input = new FileInputStream(this.sourcePath);
      this.archUuids = MachUuidReader.readUuids(input);
    }
    catch (Exception e)
    {
      Logger.error("read uuids error %s", this.sourcePath);
      if (!Logger.logError(e)) {
        e.printStackTrace();
      }
      return false;
    }
    if ((this.archUuids == null) || (this.archUuids.size() == 0))
    {
      Logger.error("no arch and uuid in this file %s", this.sourcePath);
      return false;
    }
    MachFatParser fatParser = new MachFatParser();
    // Only files the parser reports as little-endian are accepted.
    if ((!fatParser.parse(this.sourcePath)) || (!fatParser.littleEndian))
    {
      Logger.error("not a mach file %s", this.sourcePath);
      return false;
    }
    this.fileType = "dSYM";
    // fileFormat has to be set before buildSymbolZip, because writeArchSymbols copies it into
    // every entry header, e.g. "Mach-O/64-Bit".
    this.fileFormat = "Mach-O/";
    if (fatParser.is32Bit)
    {
      this.fileFormat += "32-Bit";
      return buildSymbolZip(fatParser);
    }
    this.fileFormat += "64-Bit";
    return buildSymbolZip(fatParser);
  }
}
