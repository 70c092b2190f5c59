package com.jniwrapper;

import java.io.File;

/**
 * A shared library, opened on first use: found through DefaultLibraryLoader, else by the system's
 * own search. It is closed once it is no longer reachable.
 */
public class Library {
    /**
     * The part that every platform's native library name shares.
     */
    public static final String NATIVE_CODE = "jniwrap";

    private static boolean nativeCodeLoaded = false;

    private final String name;
    private long handle;

    public Library(String name) {
        this.name = name;
    }

    /**
     * Opens the library on the first call; throws LibraryNotFoundException if it cannot.
     */
    public synchronized long getHandle() {
        // A handle of 0 means not yet opened. synchronized makes sure concurrent callers open the
        // library only once.
        if (handle == 0) {
            // openLibrary is native, so the native code must be loaded before it is called.
            ensureNativeCode();
            File file = DefaultLibraryLoader.getInstance().findLibrary(name);
            // If the loader finds no file, the bare name goes to the system's own search, e.g.
            // "libc.so.6".
            handle = openLibrary(file != null ? file.getAbsolutePath() : name);
            // Registered once per opening, and its release closes this handle.
            NativeResourceCollector.getInstance().addNativeResource(this, new LibraryResource(handle));
        }
        return handle;
    }

    /**
     * A null calling convention means the platform's default.
     */
    public Function getFunction(String functionName, Byte callingConvention) {
        // Each call makes a new Function, and none is cached.
        Function function = new Function(this, functionName);
        if (callingConvention != null) {
            function.setCallingConvention(callingConvention.byteValue());
        }
        return function;
    }

    /**
     * Loads the platform's native library once.
     */
    public static synchronized void ensureNativeCode() {
        if (!nativeCodeLoaded) {
            DefaultLibraryLoader.getInstance().loadLibrary(PlatformContext.getPlatform().getNativeLibraryName());
            // The flag is set only after the load succeeds, so a failed load is retried on the
            // next call.
            nativeCodeLoaded = true;
        }
    }

    /**
     * Holds only the handle, so that the library itself can be collected.
     */
    private static class LibraryResource implements NativeResource {
        private final long handle;

        LibraryResource(long handle) {
            this.handle = handle;
        }

        public void release() {
            closeLibrary(handle);
        }
    }

    private static native long openLibrary(String path);

    private static native void closeLibrary(long handle);
}
