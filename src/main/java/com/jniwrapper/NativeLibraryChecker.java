package com.jniwrapper;

import java.io.File;

/**
 * Accepts only native library files whose checksum is listed in the shipped checksum list.
 */
public final class NativeLibraryChecker {
    private NativeLibraryChecker() {
    }

    public static boolean isValidLibrary(File libraryFile) {
        // A file whose checksum is not listed gives false.
        return LibraryChecksums.isLibraryAllowed(libraryFile);
    }
}
