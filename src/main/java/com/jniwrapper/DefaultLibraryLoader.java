/*
 * Finds native libraries and loads them with System.load. A lookup first asks the class loader for
 * resources under the platform-mapped name. It extracts a hit inside a JAR into a per-JAR
 * temporary folder and takes a plain file where it lies. Next it asks the privileged FileFinder,
 * whose search path is the given library path plus the folder where the class loader itself
 * resolves the probe library. On macOS it finally retries with a .dylib suffix and a lib prefix.
 * The temporary folder is fixed once in the constructor, so every extraction by one instance lands
 * in the same place.
 */
package com.jniwrapper;

import com.jniwrapper.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLibraryLoader implements LibraryLoader {
    private static final Logger logger = LoggerFactory.getLogger(DefaultLibraryLoader.class);
    /**
     * Shared instance that getInstance() creates lazily; the public constructor never sets it.
     */
    private static DefaultLibraryLoader instance = null;
    private FileFinder fileFinder;
    /**
     * Platform library suffix, computed once by getLibraryExtension() and then reused.
     */
    private static String libraryExtension = null;

    /**
     * Folder for JAR extractions: the per-JAR folder chosen by createTmpFolder() or, if that
     * fails, the system temporary folder.
     */
    private String tmpFolder;

    /**
     * Setup used by getInstance(): this class's loader, the JVM's java.library.path, and
     * Library.NATIVE_CODE as the library probed to extend the search path.
     */
    private DefaultLibraryLoader() {
        this(DefaultLibraryLoader.class.getClassLoader(),
                System.getProperty("java.library.path"), Library.NATIVE_CODE);
    }

    public DefaultLibraryLoader(ClassLoader loader, String libraryPath, String libraryUnderSearch) {
        fileFinder = new PrivilegedFileFinder(loader, libraryPath, libraryUnderSearch);
        createTmpFolder();
    }

    /**
     * Builds the folder name as system temp, jar name, ".Build." and version. For example, temp
     * "/tmp" and "app.jar" with no version in its manifest give "/tmp/app.Build.Unknown", and a
     * temp path ending in a separator makes the result end in one too. Any failure, including a
     * failed mkdir or a jar name with no dot, lands in the catch and falls back to the system
     * temporary folder. A newly made folder is marked for deletion at exit, which only succeeds if
     * it is empty by then.
     */
    private void createTmpFolder() {
        try {
            logger.debug("DefaultLibraryLoader.generateTmpFolderName");
            String classContainer = getClass().getProtectionDomain().getCodeSource().getLocation().toString();
            logger.debug("classContainer = " + classContainer);

            String bundleVersion = getBundleVersion(classContainer);
            logger.debug("bundleVersion = " + bundleVersion);

            String jarName = getJarName(classContainer);
            logger.debug("jarName = " + jarName);

            String systemTempFolder = getSystemTempFolder();

            logger.debug("systemTempFolder = " + systemTempFolder);
            // The same flag decides whether a separator is inserted before the jar name and
            // whether one is appended after the version.
            boolean endsWith = systemTempFolder.endsWith(File.separator);

            StringBuffer buffer = new StringBuffer();
            buffer.append(systemTempFolder);
            if(!endsWith)
                buffer.append(File.separator);
            buffer.append(jarName);
            buffer.append(".Build.");
            buffer.append(bundleVersion);
            if(endsWith)
                buffer.append(File.separator);

            File file = new File(buffer.toString());
            if( !file.exists() || !file.isDirectory() ) {
                if( !file.mkdir() ) {
                    // Set before throwing so a usable folder remains even if the catch block's own
                    // temp lookup fails.
                    tmpFolder = systemTempFolder; //new tmp dir can not be created
                    throw new IllegalArgumentException("Cannot create dir: " + file.getAbsolutePath());
                }
                file.deleteOnExit();
            }
            tmpFolder = buffer.toString();
            logger.debug("DefaultLibraryLoader.generateTmpFolderName: " + tmpFolder);
        } catch (Exception e) {
            logger.debug("Unable to alter tmp folder. Trying to use the system one", e);
            try {
                tmpFolder = getSystemTempFolder();
            } catch (IOException e1) {
                logger.debug("Unable to alter tmp folder.", e1);
            }
        }
    }

    /**
     * Takes the last '/' segment of the code-source URL and drops its extension, so
     * "file:/opt/lib/app.jar" gives "app". A segment without a '.' makes substring throw, which
     * the caller's catch absorbs.
     */
    private String getJarName(String classContainer) {
        logger.debug("DefaultLibraryLoader.getJarName from the container: " + classContainer);
        String jarName = classContainer.substring(classContainer.lastIndexOf("/") + 1);
        return jarName.substring(0, jarName.lastIndexOf("."));
    }

    /**
     * Reads the manifest through a jar: URL, preferring Bundle-Version over Version. A read
     * failure or a missing attribute yields "Unknown".
     */
    private String getBundleVersion(String classContainer) {
        String version = "Unknown";
        try (InputStream manifestStream = new URL("jar:" + classContainer + "!/META-INF/MANIFEST.MF").openStream()) {
            Manifest manifest = new Manifest(manifestStream);
            Attributes attributes = manifest.getMainAttributes();
            version = attributes.getValue("Bundle-Version");
            if(version == null)
                version = attributes.getValue("Version");
        } catch (IOException e) {
            logger.debug("Unable to retrieve version", e);
            version = "Unknown";
        }
        if(version == null)
            version = "Unknown";
        return version;
    }

    /**
     * Uses /private/tmp on Snow Leopard and java.io.tmpdir elsewhere. If either lookup throws, it
     * creates a scratch file, takes its parent folder and deletes the file.
     */
    private String getSystemTempFolder() throws IOException {
        String systemTempFolder;
        try {
            if( PlatformContext.isSnowLeopard() ) {
                systemTempFolder = "/private/tmp";
            } else {
                systemTempFolder = System.getProperty("java.io.tmpdir");
            }
        } catch (Exception e) {
            File tempFile = File.createTempFile("~tmp", "");
            try {
                systemTempFolder = tempFile.getParent();
            } finally {
                tempFile.delete();
            }
        }
        return systemTempFolder;
    }

    /**
     * Creates the default loader on the first call and returns that same object on later calls.
     */
    public static DefaultLibraryLoader getInstance() {
        if (instance == null) {
            instance = new DefaultLibraryLoader();
        }
        return instance;
    }

    /**
     * The path methods only forward to the FileFinder, so they affect the system-path stage of
     * findLibrary and not the class-path search.
     */
    public void addPath(File path) {
        fileFinder.addPath(path);
    }

    public void prependPath(File path) {
        fileFinder.prependPath(path);
    }

    public void addPath(List paths) {
        fileFinder.addPaths(paths);
    }

    public void addPath(String path) {
        fileFinder.addPathString(path);
    }

    /**
     * Returns the first match from, in order, class-loader resources, the FileFinder search path
     * and, on macOS only, the .dylib and lib-prefixed retries. It returns null when every stage
     * misses. Absolute names skip mapping, so "/usr/lib/x.so" is searched as given, while "foo"
     * becomes "libfoo.so" on Linux.
     */
    public File findLibrary(String libraryName) {
        String normalizedName = libraryName;
        // Whether to validate native code is decided from the caller's name, before mapping.
        boolean isNative = libraryName.indexOf(Library.NATIVE_CODE) != -1;
        if (!(new File(libraryName)).isAbsolute())
            normalizedName = mapLibraryName(libraryName);
        logger.debug("Finding library " + normalizedName);

        File foundLibrary = null;

        // Falls back from this class's loader to the thread context loader and then to the system
        // loader, because a class from the bootstrap loader reports a null loader.
        ClassLoader classLoader = getClass().getClassLoader();
        if(classLoader == null) {
            logger.debug("Class loader of '" + getClass() + "' class is null; trying to get context class loader...");
            classLoader = Thread.currentThread().getContextClassLoader();
            if(classLoader == null) {
                logger.debug("Context class looader of current thread: " + Thread.currentThread() + " is null; using system class loader...");
                classLoader = ClassLoader.getSystemClassLoader();
            }
        }

        if(classLoader == null) {
            logger.error("No available class loaders were found");
            throw new RuntimeException("Could not get any class loader");
        }

        //First search in jars in class path
        try {
            Enumeration e = classLoader.getResources(normalizedName);

            // Stops at the first resource that yields a usable file. A JAR copy that fails
            // validation, or a path that does not exist, moves the loop on to the next URL.
            while( e.hasMoreElements() && foundLibrary == null) {
                URL url = (URL) e.nextElement();

                if( url != null && url.getProtocol().startsWith("jar") ) {
                    logger.debug("Looking for library in JAR " + url);
                    foundLibrary = findLibraryInJar( url, normalizedName);   
                }

                if( foundLibrary == null ) {
                    if(url != null) {
                        logger.debug("Finding library in class path...");
                        foundLibrary = findLibraryInClassPath( url);
                        // A class-path file that fails validation is discarded so the search goes
                        // on.
                        if(foundLibrary !=null && isNative) {
                            if (!NativeLibraryChecker.isValidLibrary(foundLibrary))
                                foundLibrary = null;
                        }
                    }
                }
            }
        } catch (IOException e){
            logger.debug("Failed to scan jars for library", e);
        }

        if(foundLibrary == null) {
            logger.debug("Finding library in system library path...");
            foundLibrary = fileFinder.findSystemLibrary(normalizedName);
        }

        if(foundLibrary == null) {
            // The macOS retry uses the caller's original name, not the mapped one. "foo" is tried
            // as "foo.dylib" and then "libfoo.dylib", and "dir/foo" as "dir/foo.dylib" and then
            // "dir/libfoo.dylib".
            if (PlatformContext.isMacOS()) {
                logger.debug("Finding library in system library path on Mac OS X...");
                String nameToFind;
                if (libraryName.endsWith(".dylib") || libraryName.endsWith(".jnilib"))
                    nameToFind = libraryName;
                else
                    nameToFind = libraryName + ".dylib";
                foundLibrary = fileFinder.findSystemLibrary(nameToFind);
                if (foundLibrary == null) {
                    int idx = nameToFind.lastIndexOf("/");
                    if (idx > 0) {
                        String prefix = nameToFind.substring(0, idx);
                        nameToFind = prefix + "/lib" + nameToFind.substring(idx + 1);
                    } else {
                        nameToFind = "lib" + nameToFind;
                    }
                    foundLibrary = fileFinder.findSystemLibrary(nameToFind);
                }
            }
        }
        
        return foundLibrary;
    }

    /**
     * Converts URL to path string.
     * Treats % symbol as the URL reserved character; escaped bytes are decoded as UTF-8.
     */
    public static String urlToPath(URL url) {
        String path = url.getFile();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Splitting on '%' leaves every token after the first starting with two hex digits.
        // "/My%20Libs/a.dll" gives "/My" and "20Libs/a.dll", which produce the bytes of "/My",
        // 0x20 and "Libs/a.dll", decoding to "/My Libs/a.dll".
        StringTokenizer tokenizer = new StringTokenizer(path, "%", false);
        // No tokens means an empty path or one made only of '%' characters, which is returned
        // unchanged.
        if (tokenizer.countTokens() <= 0) {
            return path;
        }

        String token;

        token = tokenizer.nextToken();

        if (token != null) {
            buffer.writeBytes(token.getBytes(StandardCharsets.UTF_8));
        }

        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();

            // hex to byte conversion
            buffer.write(Integer.parseInt(token.substring(0, 2), 16));

            // rest of token (minus first two chars)
            buffer.writeBytes(token.substring(2).getBytes(StandardCharsets.UTF_8));
        }

        // Decoding all the bytes at once lets a multi-byte UTF-8 character spread over several
        // escapes come out as one character.
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * A miss throws LibraryNotFoundException instead of returning. A hit is loaded by its absolute
     * path, which System.load requires.
     */
    public void loadLibrary(String libraryName) {
        File libFile = findLibrary(libraryName);
        if(libFile == null)
            throw new LibraryNotFoundException("Cannot find library: " + libraryName);
        String absPath = libFile.getAbsolutePath();
        logger.debug("Loading library from " + absPath);
        System.load(absPath);
    }

    /**
     * Leaves a name alone if it already ends with the platform suffix or contains any dot, so
     * "foo.1" is kept as is. Otherwise it maps the name, so "foo" becomes "libfoo.so" on Linux or
     * "foo.dll" on Windows.
     */
    public static String mapLibraryName(String name) {
        String ext = getLibraryExtension();
        if( name.endsWith(ext) )
            return name;
        if( name.indexOf(".") != -1 )
            return name;

        return System.mapLibraryName(name);
    }

    /**
     * Maps a probe name and keeps what follows it, so "libFooLibraryName.so" yields ".so" and
     * "FooLibraryName.dll" yields ".dll". If the probe does not appear in the mapped name, the
     * suffix is empty.
     */
    public static String getLibraryExtension() {
        if (libraryExtension == null) {
            String testString = "FooLibraryName";
            String s = System.mapLibraryName(testString);
            int index = s.indexOf(testString);
            if (index == -1)
                libraryExtension = "";
            else
                libraryExtension = s.substring(index + testString.length());
        }
        return libraryExtension;
    }

    /**
     * Decodes the resource URL to a path and returns it only if it names an existing regular file;
     * directories and JAR entries give null.
     */
    private File findLibraryInClassPath(URL url) {
        String filePath = urlToPath(url);
        File file = new File(filePath);
        return (file.exists() && file.isFile()) ? file : null;
    }

    /**
     * Copies the JAR resource to tmpFolder under its resource path and marks the copy for deletion
     * at exit. An existing copy that cannot be deleted is returned as is, without the native
     * check. Exceptions during copying go to JNIWrapperException.throwException. A copy whose path
     * contains NATIVE_CODE and fails validation is deleted and reported as null.
     */
    private File findLibraryInJar(URL url, String path) {
        File file = null;
        try {
            logger.debug("DefaultLibraryLoader.findLibraryInJars. Loading resources to: " + tmpFolder);
            InputStream is = url.openStream();
            try {
                file = new File(tmpFolder, path);
                if( file.exists() ) {
                     if(!file.delete()) return file;
                }
                // A resource path with subfolders gets those folders under tmpFolder.
                file.getParentFile().mkdirs();
                file.createNewFile();
                OutputStream os = new FileOutputStream(file);
                try {
                    StreamUtils.copy(is, os, 1024);
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
        } catch(Exception e) {
            JNIWrapperException.throwException(e);
        }
        file.deleteOnExit();
        if(path.indexOf(Library.NATIVE_CODE) != -1) {
            if(!NativeLibraryChecker.isValidLibrary(file)) {
                file.delete();
                return null;
            }
        }
        return file;
    }


    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message.
     */
    static public Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * FileFinder whose path setup and lookups run inside AccessController.doPrivileged, using this
     * code's own permissions rather than its callers'.
     */
    static class PrivilegedFileFinder extends FileFinder {

        public PrivilegedFileFinder(final ClassLoader loader, final String libraryPath, final String libraryUnderSearch) {
            super((String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // Starts from the given path. If the loader's findLibrary resolves the probe
                    // library, it appends that file's folder after a path separator, so "/usr/lib"
                    // plus "/opt/x/probe.so" gives "/usr/lib:/opt/x" on Unix. A reflection failure
                    // is logged and the path stays unchanged.
                    String paths = libraryPath;
                    try {
                        Method findLibrary = getFindLibraryMethod(loader.getClass());
                        // ClassLoader declares findLibrary as protected, so it must be made
                        // accessible before it can be invoked.
                        findLibrary.setAccessible(true);
                        Object libResult = findLibrary.invoke(loader, new Object[]{libraryUnderSearch});
                        if (libResult != null) {
                            File libFile = new File(libResult.toString());
                            paths += File.pathSeparatorChar + libFile.getParent();
                        }
                    } catch (Exception e) {
                        logger.error("", e);
                    }
                    return paths;
                }
            }));
        }

        /**
         * Runs the inherited lookup under privilege through superFindSystemLibrary, since calling
         * this override again would recurse.
         */
        public File findSystemLibrary(final String fileName) {
            return (File) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return superFindSystemLibrary(fileName);
                }
            });
        }


        /**
         * Walks from the given class up through its superclasses for a declared
         * findLibrary(String), so a subclass override is found before ClassLoader's own. It throws
         * if no class in the chain declares one.
         */
        private static Method findLibraryMethod(Class aClass) throws NoSuchMethodException {
            while (aClass != null) {
                try {
                    final Class[] params = new Class[]{String.class};
                    return aClass.getDeclaredMethod("findLibrary", params);
                } catch (NoSuchMethodException x) {
                    aClass = aClass.getSuperclass();
                }
            }

            throw new NoSuchMethodException("Can't find findLibrary method");
        }

        public static Method getFindLibraryMethod(final Class aClass) throws NoSuchMethodException {
            return findLibraryMethod(aClass);
        }

        private File superFindSystemLibrary(String fileName) {
            return super.findSystemLibrary(fileName);
        }

    }

    public static Class loaderClass = DefaultLibraryLoader.class;
    public static Class stringClass = String.class;

}
