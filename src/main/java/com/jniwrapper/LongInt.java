package com.jniwrapper;

/**
 * C long: signed, of the platform's long length.
 */
public class LongInt extends AbstractInteger {
    public LongInt() {
        this(0L);
    }

    public LongInt(long value) {
        // Takes 4 or 8 bytes, following the platform's C long.
        super(PlatformContext.getLongLength(), true, value);
    }

    public long getValue() {
        return getLongValue();
    }

    public void setValue(long value) {
        setLongValue(value);
    }
}
