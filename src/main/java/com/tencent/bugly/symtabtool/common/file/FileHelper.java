/*
 * Gives callers UTF-8 buffered readers and writers, temp files, read-only memory maps of a file
 * region, and bulk opening and closing of reader lists. Checked failures become null or false, so
 * callers test the result instead of catching. openFiles and closeFiles pair up: a caller that
 * receives a reader vector owns those readers and closes them with closeFiles, while a failed
 * openFiles has already closed its partial list.
 */
package com.tencent.bugly.symtabtool.common.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * File helpers for the symbol table: UTF-8 readers and writers, temp files and a read-only map of
 * one region. Each returns null or false instead of throwing.
 */
public final class FileHelper {

    public static MappedByteBuffer mapSymtabIndexFile(String path, long offset, long length) {
        // Closing the file when the try block ends does not unmap the region, so the returned
        // buffer stays readable after the channel is closed.
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            return file.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, length);
        }
        catch (IOException e) {
            return null;
        }
    }

    public static BufferedWriter openFileWriter(File file) {
        try {
            // FileOutputStream creates the file or truncates an existing one, so earlier contents
            // are lost.
            return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            return null;
        }
    }

    public static BufferedReader openFileReader(File file) {
        try {
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            return null;
        }
    }

    public static boolean closeFile(Closeable file) {
        try {
            file.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    public static File createTempFile(String prefix, String suffix) {
        try {
            // The empty file is created in the default temporary directory and is not deleted
            // automatically.
            return File.createTempFile(prefix, suffix);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens a reader for every file; if one fails, those already opened are closed.
     */
    public static Vector<BufferedReader> openFiles(Vector<File> files) {
        // Readers are added in the order of the input files, so index i of the result belongs to
        // file i. An empty input gives an empty vector, not null.
        Vector<BufferedReader> readers = new Vector<BufferedReader>();
        for (File file : files) {
            BufferedReader reader = openFileReader(file);
            if (null == reader) {
                closeFiles(readers);
                return null;
            }
            readers.add(reader);
        }
        return readers;
    }

    public static void closeFiles(Vector<BufferedReader> readers) {
        // A reader that fails to close only returns false to this loop, which goes on closing the
        // rest.
        for (BufferedReader reader : readers) {
            closeFile(reader);
        }
    }
}
