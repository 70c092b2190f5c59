/*
 * Names the 32-bit SPARC SunOS native library by base and file name; everything else is inherited
 * from PlatformBase.
 */
package com.jniwrapper;

/**
 * SunOS on 32-bit SPARC.
 */
public class SunOSSparcPlatformSupport extends PlatformBase {
    public String getNativeLibraryName() {
        return "jniwrap_sparc";
    }

    public String getFullNativeLibraryName() {
        return "libjniwrap_sparc.so";
    }
}
