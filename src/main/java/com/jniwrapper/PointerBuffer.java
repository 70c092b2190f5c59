/*
 * Holds one pointer in a Java field; reads and writes pass their offset to assertZero first.
 */
package com.jniwrapper;

public class PointerBuffer extends AbstractBuffer {
    private long pointer;

    public long readPointer(int offset) {
        assertZero(offset);
        return pointer;
    }

    public void writePointer(int offset, long pointer) {
        assertZero(offset);
        this.pointer = pointer;
    }
}
