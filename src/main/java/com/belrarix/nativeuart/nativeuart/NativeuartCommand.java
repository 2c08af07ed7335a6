/*
 * Collects characters in a StringBuffer, which callers read through toString and empty with
 * initialize between frames.
 */
package com.belrarix.nativeuart.nativeuart;

/**
 * The frame being read from a port, one character at a time.
 */
public class NativeuartCommand {
    /**
     * The field is public, so other code can also reach the buffer directly.
     */
    public StringBuffer mStringBuffer = new StringBuffer();

    public void addChar(char value) {
        mStringBuffer.append(value);
    }

    /**
     * Empties the frame so the next one starts clean.
     */
    public void initialize() {
        mStringBuffer.setLength(0);
    }

    @Override
    public String toString() {
        return mStringBuffer.toString();
    }
}
