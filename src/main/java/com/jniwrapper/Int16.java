/*
 * Two-byte signed integer; reads are sign-extended, so stored 0xFFFF reads back as -1.
 */
package com.jniwrapper;

/**
 * Signed 16-bit integer.
 */
public class Int16 extends AbstractInteger {
    public Int16() {
        this((short) 0);
    }

    public Int16(short value) {
        super(2, true, value);
    }

    public short getValue() {
        return (short) getLongValue();
    }

    public void setValue(short value) {
        setLongValue(value);
    }
}
