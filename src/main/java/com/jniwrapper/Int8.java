/*
 * One-byte signed integer; the byte 0x80 reads back as -128 because signed values are
 * sign-extended.
 */
package com.jniwrapper;

/**
 * Signed 8-bit integer.
 */
public class Int8 extends AbstractInteger {
    public Int8() {
        this((byte) 0);
    }

    public Int8(byte value) {
        super(1, true, value);
    }

    public byte getValue() {
        return (byte) getLongValue();
    }

    public void setValue(byte value) {
        setLongValue(value);
    }
}
