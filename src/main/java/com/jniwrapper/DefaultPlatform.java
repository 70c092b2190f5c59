package com.jniwrapper;

/**
 * Every platform without a spec of its own, Linux aarch64 among them.
 */
public class DefaultPlatform extends PlatformBase {
    /**
     * This is the base name, which System.mapLibraryName turns into libjniwrap.so on Linux.
     */
    public String getNativeLibraryName() {
        return "jniwrap";
    }
}
