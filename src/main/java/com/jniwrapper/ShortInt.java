/*
 * Wraps a signed integer whose width is the platform's C short length, exposed as a Java short.
 */
package com.jniwrapper;

/**
 * C short: signed, of the platform's short length.
 */
public class ShortInt extends AbstractInteger {
    public ShortInt() {
        this((short) 0);
    }

    public ShortInt(short value) {
        super(PlatformContext.getShortLength(), true, value);
    }

    public short getValue() {
        return (short) getLongValue();
    }

    public void setValue(short value) {
        setLongValue(value);
    }
}
