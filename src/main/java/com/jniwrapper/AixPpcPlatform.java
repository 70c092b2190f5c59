/*
 * Gives the AIX PowerPC native library's base name and its shared-object file name.
 */
package com.jniwrapper;

/**
 * AIX on PowerPC.
 */
public class AixPpcPlatform extends PlatformBase {
    public String getNativeLibraryName() {
        return "jniwrap_aix";
    }

    public String getFullNativeLibraryName() {
        return "libjniwrap_aix.so";
    }
}
