/*
 * Contract for byte storage addressed by byte offsets: typed reads and writes, values of pointer
 * width, callback references, and byte-array copies in both directions.
 */
package com.jniwrapper;

/**
 * Byte storage that parameters are read from and written to, at byte offsets, in native order.
 */
public interface DataBuffer {
    void writeByte(int offset, byte value);

    byte readByte(int offset);

    void writeShort(int offset, short value);

    short readShort(int offset);

    void writeInt(int offset, int value);

    int readInt(int offset);

    void writeLong(int offset, long value);

    long readLong(int offset);

    void writePointer(int offset, long value);

    long readPointer(int offset);

    void writeCallbackReference(int offset, long classReference);

    long readCallbackReference(int offset);

    /**
     * Copies length bytes starting at srcBytes[offset] to positions from targetPos on.
     */
    void writeByteArray(int targetPos, byte[] srcBytes, int offset, int length);

    void readByteArray(int srcPos, byte[] arr, int offset, int length);

    void writeByteArray(int pos, byte[] arr);

    byte[] readByteArray(int offset, int length);
}
