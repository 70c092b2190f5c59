/*
 * Eight-byte signed integer, read and written whole by AbstractInteger's default case.
 */
package com.jniwrapper;

/**
 * Signed 64-bit integer.
 */
public class Int64 extends AbstractInteger {
    public Int64() {
        this(0L);
    }

    public Int64(long value) {
        super(8, true, value);
    }

    public long getValue() {
        return getLongValue();
    }

    public void setValue(long value) {
        setLongValue(value);
    }
}
