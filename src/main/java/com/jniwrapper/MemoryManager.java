package com.jniwrapper;

import java.nio.ByteBuffer;

/**
 * Allocates and frees native memory.
 */
public final class MemoryManager {
    static {
        // The native methods below need the library loaded before their first use.
        Library.ensureNativeCode();
    }

    private MemoryManager() {
    }

    public static native long alloc(int size);

    public static native void free(long address);

    public static native long realloc(long address, int size);

    /**
     * A direct buffer over the memory at the address; it does not own the memory.
     */
    public static native ByteBuffer createBuffer(long address, int size);
}
