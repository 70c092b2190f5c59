/*
 * An unsigned integer whose width is the platform's wchar_t length, read from PlatformContext at
 * construction; values pass as char, so a read keeps only the low 16 bits.
 */
package com.jniwrapper;

/**
 * C wchar_t, of the platform's wide character length.
 */
public class WideChar extends AbstractInteger {
    public WideChar() {
        this((char) 0);
    }

    public WideChar(char value) {
        super(PlatformContext.getWideCharLength(), false, value);
    }

    public char getValue() {
        return (char) getLongValue();
    }

    public void setValue(char value) {
        setLongValue(value);
    }
}
