/*
 * Static native accessors that read and write fixed-width values, pointers, callback references
 * and byte ranges at an address plus an offset. Loading the class first requests the native
 * library, so each later call goes straight to native code.
 */
package com.jniwrapper;

/**
 * Reads and writes native memory at address + offset; a null address throws
 * MemoryAccessViolationException.
 */
public final class MemoryManager13 {
    static {
        // Runs once when the class loads, before any of the native methods below can be called.
        Library.ensureNativeCode();
    }

    private MemoryManager13() {
    }

    public static native byte readByte(long address, int offset);

    public static native void writeByte(long address, int offset, byte value);

    public static native short readInt16(long address, int offset);

    public static native void writeInt16(long address, int offset, short value);

    public static native int readInt32(long address, int offset);

    public static native void writeInt32(long address, int offset, int value);

    public static native long readInt64(long address, int offset);

    public static native void writeInt64(long address, int offset, long value);

    public static native long readPointer(long address, int offset);

    public static native void writePointer(long address, int offset, long value);

    public static native long readCallbackReference(long address, int offset);

    public static native void writeCallbackReference(long address, int offset, long value);

    public static native void writeByteArray(long address, int targetPos, byte[] src, int offset, int length);

    public static native void readByteArray(long address, int srcPos, byte[] dst, int offset, int length);
}
