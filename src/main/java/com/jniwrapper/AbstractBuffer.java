/*
 * Base DataBuffer in which every typed accessor throws UnsupportedOperationException until a
 * subclass overrides it. Callback references are stored through writePointer and readPointer, so
 * their width is whatever the subclass uses for pointers. The byte-array operations loop over
 * writeByte and readByte, so a subclass that overrides only that pair still gets working array
 * copies; subclasses with a faster bulk copy override them.
 */
package com.jniwrapper;

/**
 * A data buffer base whose accessors refuse by default; byte arrays go through readByte and
 * writeByte.
 */
public abstract class AbstractBuffer implements DataBuffer {
    /**
     * Lets a subclass that supports only offset 0 reject any other offset with
     * IndexOutOfBoundsException.
     */
    protected void assertZero(int offset) {
        if (offset != 0) {
            throw new IndexOutOfBoundsException("Offset must be 0: " + offset);
        }
    }

    public void writeByte(int offset, byte value) {
        throw new UnsupportedOperationException();
    }

    public byte readByte(int offset) {
        throw new UnsupportedOperationException();
    }

    public void writeShort(int offset, short value) {
        throw new UnsupportedOperationException();
    }

    public short readShort(int offset) {
        throw new UnsupportedOperationException();
    }

    public void writeInt(int offset, int value) {
        throw new UnsupportedOperationException();
    }

    public int readInt(int offset) {
        throw new UnsupportedOperationException();
    }

    public void writeLong(int offset, long value) {
        throw new UnsupportedOperationException();
    }

    public long readLong(int offset) {
        throw new UnsupportedOperationException();
    }

    public void writePointer(int offset, long value) {
        throw new UnsupportedOperationException();
    }

    public long readPointer(int offset) {
        throw new UnsupportedOperationException();
    }

    public void writeCallbackReference(int offset, long classReference) {
        writePointer(offset, classReference);
    }

    public long readCallbackReference(int offset) {
        return readPointer(offset);
    }

    /**
     * Byte i goes from srcBytes[offset + i] to position targetPos + i. A length of 0 touches
     * nothing, and a bad index fails in the array or in writeByte.
     */
    public void writeByteArray(int targetPos, byte[] srcBytes, int offset, int length) {
        for (int i = 0; i < length; i++) {
            writeByte(targetPos + i, srcBytes[offset + i]);
        }
    }

    public void readByteArray(int srcPos, byte[] arr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            arr[offset + i] = readByte(srcPos + i);
        }
    }

    public void writeByteArray(int pos, byte[] arr) {
        writeByteArray(pos, arr, 0, arr.length);
    }

    /**
     * A length of 0 gives an empty array. A negative length fails with NegativeArraySizeException
     * before anything is read.
     */
    public byte[] readByteArray(int offset, int length) {
        byte[] result = new byte[length];
        readByteArray(offset, result, 0, length);
        return result;
    }
}
