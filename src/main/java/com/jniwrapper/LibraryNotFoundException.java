package com.jniwrapper;

/**
 * Thrown when a library cannot be found or opened.
 */
public class LibraryNotFoundException extends JNIWrapperException {
    /**
     * Library.getHandle documents throwing this when a library cannot be opened.
     */
    public LibraryNotFoundException(String message) {
        super(message);
    }
}
