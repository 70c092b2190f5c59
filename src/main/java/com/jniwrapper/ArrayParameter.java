package com.jniwrapper;

/**
 * An array whose element count can be set, e.g. once the count of a native array is known.
 */
public interface ArrayParameter {
    int getElementCount();

    /**
     * Imposes a count, e.g. one read from native data.
     */
    void forceElementCount(int elementCount);
}
