/*
 * Four-byte signed integer; setValue stores all 32 bits and getValue sign-extends them.
 */
package com.jniwrapper;

/**
 * Signed 32-bit integer.
 */
public class Int32 extends AbstractInteger {
    public Int32() {
        this(0);
    }

    public Int32(int value) {
        super(4, true, value);
    }

    public int getValue() {
        return (int) getLongValue();
    }

    public void setValue(int value) {
        setLongValue(value);
    }
}
