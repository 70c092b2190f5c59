/*
 * Gives Linux PowerPC's native library base name and its shared-object file name.
 */
package com.jniwrapper;

/**
 * Linux on 32-bit PowerPC.
 */
public class LinuxPpcPlatform extends PlatformBase {
    public String getNativeLibraryName() {
        return "jniwrap_ppc";
    }

    public String getFullNativeLibraryName() {
        return "libjniwrap_ppc.so";
    }
}
