/*
 * Wraps opening a Uart so that a failing open becomes an unchecked exception, and keeps the last
 * opened port in one field that closeSerialPort closes and clears.
 */
package com.belrarix.nativeuart.nativeuart;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Opens one serial port and keeps it until it is closed.
 */
public class Application {
    private Uart mSerialPort;

    /**
     * A port that can't be opened ends in an UncheckedIOException.
     */
    public Uart getSerialPort(String path) {
        try {
            mSerialPort = new Uart(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            // Clearing the field makes a second closeSerialPort call do nothing.
            mSerialPort = null;
        }
    }
}
