/*
 * Opens the same path twice: once for reading, through a RandomAccessFile channel, and once for
 * writing, through a FileOutputStream. It hands out both streams, and close shuts both of them.
 */
package com.belrarix.nativeuart.nativeuart;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * An open serial port, read and written as a plain file. Reads go through the file's channel, so
 * a close from another thread ends a read that is waiting for data.
 */
public class Uart {
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    public Uart(String path) throws IOException {
        // Mode "r" opens the file read-only, so a missing or unreadable path throws here, before
        // any output is opened.
        mInputStream = Channels.newInputStream(new RandomAccessFile(path, "r").getChannel());
        mOutputStream = new FileOutputStream(path);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mInputStream.close();
            mOutputStream.close();
        } catch (IOException e) {
            // Close failures are only printed, so close never throws to its caller.
            e.printStackTrace();
        }
    }
}
