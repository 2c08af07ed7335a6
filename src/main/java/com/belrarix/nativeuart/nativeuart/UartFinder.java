/*
 * Turns every entry under /dev into an absolute path string, in whatever order File.listFiles
 * returns them.
 */
package com.belrarix.nativeuart.nativeuart;

import java.io.File;

/**
 * Finds the device nodes under /dev.
 */
public class UartFinder {

    public String[] getAllDevicesPath() {
        File[] files = new File("/dev").listFiles();
        // listFiles gives null when /dev can't be listed; that case becomes an empty array.
        if (files == null) {
            return new String[0];
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }
}
