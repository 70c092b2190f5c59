package com.jniwrapper;

/**
 * A native resource released once its owner is no longer reachable.
 */
public interface NativeResource {
    /**
     * Runs on the collector thread; whatever it throws is only logged.
     */
    void release() throws Throwable;
}
