package com.jniwrapper;

/**
 * Thrown when a library has no function of the given name.
 */
public class NoSuchFunctionException extends JNIWrapperException {
    public NoSuchFunctionException(String message) {
        super(message);
    }
}
