package com.jniwrapper;

import java.io.File;
import java.util.List;

/**
 * Finds library files by name in its search path and loads them.
 */
public interface LibraryLoader {
    void addPath(File path);

    void prependPath(File path);

    void addPath(List paths);

    void addPath(String path);

    /**
     * Library treats null as not found and falls back to the bare name.
     */
    File findLibrary(String libraryName);

    void loadLibrary(String libraryName);
}
