/*
 * DataBuffer over a ByteBuffer, using only the absolute get and put calls, so the buffer's
 * position and limit never move and its byte order is whatever it was given. Pointer width follows
 * PlatformContext.getPointerLength.
 */
package com.jniwrapper;

import java.nio.ByteBuffer;

/**
 * A data buffer over a java.nio.ByteBuffer, read and written at absolute positions.
 */
public class BufferBackedParameter extends AbstractBuffer {
    private ByteBuffer buffer;

    /**
     * Leaves buffer null, so setBuffer must run before any access or a NullPointerException
     * follows.
     */
    public BufferBackedParameter() {
    }

    public BufferBackedParameter(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    protected void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void writeByte(int offset, byte value) {
        buffer.put(offset, value);
    }

    public byte readByte(int offset) {
        return buffer.get(offset);
    }

    public void writeShort(int offset, short value) {
        buffer.putShort(offset, value);
    }

    public short readShort(int offset) {
        return buffer.getShort(offset);
    }

    public void writeInt(int offset, int value) {
        buffer.putInt(offset, value);
    }

    public int readInt(int offset) {
        return buffer.getInt(offset);
    }

    public void writeLong(int offset, long value) {
        buffer.putLong(offset, value);
    }

    public long readLong(int offset) {
        return buffer.getLong(offset);
    }

    public void writePointer(int offset, long value) {
        if (PlatformContext.getPointerLength() == 8) {
            buffer.putLong(offset, value);
        } else {
            // With 4-byte pointers only the low 32 bits of value are stored.
            buffer.putInt(offset, (int) value);
        }
    }

    public long readPointer(int offset) {
        // A 4-byte pointer is zero-extended, so a stored 0xFFFFFFFF reads back as 4294967295, not
        // -1.
        return PlatformContext.getPointerLength() == 8 ? buffer.getLong(offset) : buffer.getInt(offset) & 0xFFFFFFFFL;
    }

    /**
     * Replaces the byte loop with one absolute bulk copy; an out-of-range span throws
     * IndexOutOfBoundsException.
     */
    public void writeByteArray(int targetPos, byte[] srcBytes, int offset, int length) {
        buffer.put(targetPos, srcBytes, offset, length);
    }

    public void readByteArray(int srcPos, byte[] arr, int offset, int length) {
        buffer.get(srcPos, arr, offset, length);
    }
}
