package com.jniwrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Finds a file by name in a list of folders, or by its absolute path.
 */
public class FileFinder {
    /**
     * Folders are searched in the order held here, and prependPath puts one ahead of all others.
     */
    private final List paths = new ArrayList();

    /**
     * Takes the folders of a list separated by the platform's path separator.
     */
    public FileFinder(String pathList) {
        addPathString(pathList);
    }

    public void addPath(File path) {
        paths.add(path);
    }

    public void prependPath(File path) {
        paths.add(0, path);
    }

    /**
     * Adds each element, a File or a folder name.
     */
    public void addPaths(List pathList) {
        for (int i = 0; i < pathList.size(); i++) {
            Object path = pathList.get(i);
            // Anything that is not a File becomes a folder name through String.valueOf, so null
            // becomes "null".
            addPath(path instanceof File ? (File) path : new File(String.valueOf(path)));
        }
    }

    /**
     * null adds nothing. StringTokenizer skips empty elements, so "a::b" adds only a and b.
     */
    public void addPathString(String pathList) {
        if (pathList == null) {
            return;
        }
        StringTokenizer tokenizer = new StringTokenizer(pathList, File.pathSeparator);
        while (tokenizer.hasMoreTokens()) {
            addPath(new File(tokenizer.nextToken()));
        }
    }

    /**
     * Returns the first existing file of that name, or null.
     */
    public File findSystemLibrary(String fileName) {
        File file = new File(fileName);
        // An absolute name bypasses the folders. Only regular files count, so a folder of that
        // name is never returned.
        if (file.isAbsolute()) {
            return file.isFile() ? file : null;
        }
        for (int i = 0; i < paths.size(); i++) {
            file = new File((File) paths.get(i), fileName);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }
}
