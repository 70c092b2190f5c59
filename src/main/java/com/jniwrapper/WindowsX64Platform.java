/*
 * Names the native library for 64-bit Windows, by base name and DLL file name.
 */
package com.jniwrapper;

/**
 * Windows x64.
 */
public class WindowsX64Platform extends PlatformBase {
    public String getNativeLibraryName() {
        return "jniwrap64";
    }

    public String getFullNativeLibraryName() {
        return "jniwrap64.dll";
    }
}
