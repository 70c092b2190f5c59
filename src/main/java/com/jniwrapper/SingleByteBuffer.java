package com.jniwrapper;

/**
 * Holds one byte; every access checks the offset with assertZero.
 */
public class SingleByteBuffer extends AbstractBuffer {
    /**
     * Starts as 0, the field's default, until first written.
     */
    private byte value;

    public byte readByte(int offset) {
        assertZero(offset);
        return value;
    }

    public void writeByte(int offset, byte value) {
        assertZero(offset);
        this.value = value;
    }
}
