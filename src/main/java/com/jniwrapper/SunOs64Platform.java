/*
 * Names the 64-bit SunOS native library; all other behavior comes from PlatformBase.
 */
package com.jniwrapper;

public class SunOs64Platform extends PlatformBase {

    public String getNativeLibraryName() {
        return "jniwrap_sunos64";
    }

    public String getFullNativeLibraryName() {
        return "libjniwrap_sunos64.so";
    }
}
