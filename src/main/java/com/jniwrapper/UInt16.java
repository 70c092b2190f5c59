/*
 * A two-byte unsigned integer, read and written through AbstractInteger's long accessors and
 * narrowed to an int on read.
 */
package com.jniwrapper;

/**
 * Unsigned 16-bit integer.
 */
public class UInt16 extends AbstractInteger {
    public UInt16() {
        this(0);
    }

    public UInt16(int value) {
        super(2, false, value);
    }

    public int getValue() {
        return (int) getLongValue();
    }

    public void setValue(int value) {
        setLongValue(value);
    }
}
