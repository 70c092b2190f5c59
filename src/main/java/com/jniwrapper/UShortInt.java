package com.jniwrapper;

/**
 * C unsigned short, of the platform's short length.
 */
public class UShortInt extends AbstractInteger {
    public UShortInt() {
        this(0);
    }

    public UShortInt(int value) {
        // The width comes from PlatformContext when the object is built, not fixed.
        super(PlatformContext.getShortLength(), false, value);
    }

    public int getValue() {
        return (int) getLongValue();
    }

    public void setValue(int value) {
        setLongValue(value);
    }
}
