package com.jniwrapper;

/**
 * Base of the library's exceptions; unchecked.
 */
public class JNIWrapperException extends RuntimeException {
    public JNIWrapperException(String message) {
        super(message);
    }

    public JNIWrapperException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Always throws, wrapping the given exception.
     */
    public static void throwException(Exception e) {
        // The cause's message becomes this message, and the cause keeps its stack trace. The
        // compiler still sees a normal return.
        throw new JNIWrapperException(e.getMessage(), e);
    }
}
