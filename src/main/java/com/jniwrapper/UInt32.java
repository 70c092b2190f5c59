/*
 * A four-byte unsigned integer exposed as a long, so values at or above 2^31, such as 0xF0563412,
 * stay positive.
 */
package com.jniwrapper;

/**
 * Unsigned 32-bit integer.
 */
public class UInt32 extends AbstractInteger {
    public UInt32() {
        this(0L);
    }

    public UInt32(long value) {
        super(4, false, value);
    }

    public long getValue() {
        return getLongValue();
    }

    public void setValue(long value) {
        setLongValue(value);
    }
}
