/*
 * Uses the same base name as Linux PowerPC, but a .dylib file name.
 */
package com.jniwrapper;

/**
 * Mac OS on PowerPC.
 */
public class MacPpcPlatform extends PlatformBase {
    public String getNativeLibraryName() {
        return "jniwrap_ppc";
    }

    public String getFullNativeLibraryName() {
        return "libjniwrap_ppc.dylib";
    }
}
