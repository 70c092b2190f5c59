/*
 * A Library named "null" whose handle is always zero.
 */
package com.jniwrapper;

public class NullLibrary extends Library {
    public NullLibrary() {
        super("null");
    }

    public long getHandle() {
        return 0L;
    }
}
