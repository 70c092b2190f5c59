package com.jniwrapper;

/**
 * Thrown when native memory cannot be read or written, e.g. at a null address.
 */
public class MemoryAccessViolationException extends JNIWrapperException {
    /**
     * Carries only a message; no cause is kept.
     */
    public MemoryAccessViolationException(String message) {
        super(message);
    }
}
