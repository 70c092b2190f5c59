/*
 * A one-byte unsigned integer exposed as a short, which is wide enough for the range 0 to 255.
 */
package com.jniwrapper;

/**
 * Unsigned 8-bit integer.
 */
public class UInt8 extends AbstractInteger {
    public UInt8() {
        this((short) 0);
    }

    public UInt8(short value) {
        super(1, false, value);
    }

    public short getValue() {
        return (short) getLongValue();
    }

    public void setValue(short value) {
        setLongValue(value);
    }
}
