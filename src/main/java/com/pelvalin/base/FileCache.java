/*
 * Keeps bytes in a fixed-size ring buffer backed by a memory-mapped temporary file in a hidden
 * directory on external storage. The constructor creates and maps the file. Two buffer views share
 * the mapping but keep separate positions: push writes at one, get reads at the other, and each
 * wraps to zero at the end. currentLength counts the unread bytes between them. free closes and
 * deletes the file, and cleanUpCacheDirectory removes files left in the directory.
 */
package com.pelvalin.base;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class FileCache {

    private static final String DIRECTORY = ".hermess_cache";

    /**
     * Shared by all instances and incremented once per construction; combined with
     * System.nanoTime() it forms the temp-file prefix.
     */
    private static int counter = 0;

    /**
     * Number of unread bytes; push raises it, get lowers it, and it stays between 0 and the mapped
     * capacity.
     */
    private int currentLength = 0;
    private MappedByteBuffer writer = null;
    private ByteBuffer reader = null;
    private File directory;
    private File bufferFile = null;
    private RandomAccessFile accessFile = null;


    public FileCache(int capacity) throws IOException, IllegalArgumentException {
        directory = new File(Environment.getExternalStorageDirectory(), DIRECTORY);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        bufferFile = File.createTempFile(Integer.toString(counter++) + Long.toString(System.nanoTime()), null, directory);
        accessFile = new RandomAccessFile(bufferFile, "rw");
        try {
            // Mapping more bytes than the new file holds grows the file to capacity. If mapping
            // fails, including for a negative capacity, free() deletes the temp file before the
            // exception is rethrown.
            writer = accessFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, capacity);
        } catch (IOException | RuntimeException e) {
            free();
            throw e;
        }
        // Shares the mapped bytes but keeps its own position, so reads and writes both start at 0
        // and advance independently.
        reader = writer.duplicate();
    }

    public static void cleanUpCacheDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(), DIRECTORY);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            // listFiles returns null when the directory cannot be listed, so an empty array is
            // used instead; subdirectories are skipped.
            for (File file : files != null ? files : new File[0]) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    public synchronized void free() {
        try {
            if (accessFile != null) {
                accessFile.close();
                accessFile = null;
            }

            if (bufferFile != null && bufferFile.exists()) {
                bufferFile.delete();
                bufferFile = null;
            }
        } catch (Exception x) {
            bufferFile = null;
            accessFile = null;
        }
    }

    public synchronized int get(byte[] destbuffer, int offset, int size) throws IllegalStateException, IllegalArgumentException {
        if (writer == null || reader == null) {
            throw new IllegalStateException();
        }

        if (destbuffer == null || offset < 0 || offset > destbuffer.length || size <= 0) {
            throw new IllegalArgumentException();
        }

        // Reads are all or nothing: with 10 bytes stored and size 16, the call returns 0 and
        // consumes nothing.
        if (size > currentLength) {
            return 0;
        }

        currentLength -= size;

        // Example with capacity 8: the reader is at 6 and size is 5, so rem is 2. Bytes 6-7 are
        // copied, then the reader jumps to 0 and copies bytes 0-2.
        int rem = reader.remaining();
        if (size <= rem) {
            reader.get(destbuffer, offset, size);
        } else {
            // wrap around to the start of the ring buffer
            reader.get(destbuffer, offset, rem);
            ((Buffer) reader).position(0);
            reader.get(destbuffer, offset + rem, size - rem);
        }
        return size;
    }

    public synchronized int getLength() {
        return currentLength;
    }

    public synchronized boolean push(byte[] srcbuffer, int offset, int srcSize) throws IllegalArgumentException, IllegalStateException {
        if (writer == null) {
            throw new IllegalStateException();
        }

        // A chunk larger than the whole capacity can never fit and throws; a chunk that only
        // exceeds the free space returns false below.
        if (srcSize > writer.limit()) {
            throw new IllegalArgumentException("srcSize > limit");
        }

        // The length is added first and rolled back on overflow. With capacity 8, 5 stored and
        // srcSize 4, the sum is 9, so it drops back to 5 and nothing is written.
        currentLength += srcSize;
        if (currentLength > writer.limit()) {
            currentLength -= srcSize;
            return false;
        }

        if (writer.remaining() >= srcSize) {
            writer.put(srcbuffer, offset, srcSize);
        } else {
            int rem = writer.remaining();
            writer.put(srcbuffer, offset, rem);

            // wrap around to the start of the ring buffer
            ((Buffer) writer).position(0);
            writer.put(srcbuffer, offset + rem, srcSize - rem);
        }
        return true;
    }
}
