package com.jniwrapper;

/**
 * A parameter passed as a pointer-sized address.
 */
public interface PointerParameter {
    /**
     * Pointer answers true when its address is 0.
     */
    boolean isNull();
}
