package com.jniwrapper;

/**
 * A data buffer over a block of native memory.
 */
public interface MemoryBuffer extends DataBuffer {
    long getHandle();

    /**
     * In bytes; Pointer resizes the block when it is shorter than its object.
     */
    int getLength();

    void resize(int length);

    void setupReallocation(long pointer, int length);
}
