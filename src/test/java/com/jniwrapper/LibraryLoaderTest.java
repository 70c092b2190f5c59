/*
 * Tests how native libraries are found, checked and loaded. The built wrapper library is found
 * under its mapped name and passes NativeLibraryChecker, which rejects a copy with one bit changed
 * and a file that does not exist. A fresh DefaultLibraryLoader in its own class loader extracts
 * jar entries into its tmpFolder, nested paths included, and refuses an entry named with
 * Library.NATIVE_CODE. Search path order, absolute names, name mapping and URL decoding are also
 * checked.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static File write(File dir, String name, byte[] content) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void findsChecksAndLoadsBuiltLibrary() throws Exception {
        String name = PlatformContext.getPlatform().getNativeLibraryName();
        File lib = DefaultLibraryLoader.getInstance().findLibrary(name);
        assertNotNull(lib);
        // System.mapLibraryName gives the platform's file name for the base name, for example
        // lib<name>.so on Linux.
        assertEquals(System.mapLibraryName(name), lib.getName());
        assertTrue(NativeLibraryChecker.isValidLibrary(lib));
        DefaultLibraryLoader.getInstance().loadLibrary(name);

        byte[] bytes = Files.readAllBytes(lib.toPath());
        assertTrue(NativeLibraryChecker.isValidLibrary(write(tmp.getRoot(), "copy.so", bytes)));
        // Flipping the low bit of the middle byte must make the check fail, while an unchanged
        // copy under another name passes.
        bytes[bytes.length / 2] ^= 1;
        assertFalse(NativeLibraryChecker.isValidLibrary(write(tmp.getRoot(), "changed.so", bytes)));
        assertFalse(NativeLibraryChecker.isValidLibrary(new File(tmp.getRoot(), "missing.so")));
    }

    @Test
    public void extractsFromJarAndRefusesUnlistedNativeCode() throws Exception {
        File jar = tmp.newFile("probe.jar");
        byte[] content = {1, 2, 3, 4, 5};
        // The jar holds three entries with the same five bytes: a plain library, one whose name
        // contains NATIVE_CODE, and one inside a subfolder.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("libjarprobe.so"));
            out.write(content);
            out.putNextEntry(new ZipEntry("lib" + Library.NATIVE_CODE + "probe.so"));
            out.write(content);
            out.putNextEntry(new ZipEntry("jarprobe.d/libjarprobe.so"));
            out.write(content);
        }
        List<URL> urls = new ArrayList<>();
        urls.add(jar.toURI().toURL());
        // The class path comes after the jar so that cl can load the library's own classes itself.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
            urls.add(new File(e).toURI().toURL());
        // The parent is the platform class loader, so cl defines DefaultLibraryLoader anew with
        // its own instance and tmpFolder, which assertNotSame confirms.
        try (URLClassLoader cl = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Class<?> c = cl.loadClass(DefaultLibraryLoader.class.getName());
            assertNotSame(DefaultLibraryLoader.class, c);
            Object loader = c.getMethod("getInstance").invoke(null);
            Method find = c.getMethod("findLibrary", String.class);
            // tmpFolder is private and is read by reflection to know where extracted files land.
            Field folder = c.getDeclaredField("tmpFolder");
            folder.setAccessible(true);

            File found = (File) find.invoke(loader, "jarprobe");
            assertEquals(new File((String) folder.get(loader), "libjarprobe.so"), found);
            assertArrayEquals(content, Files.readAllBytes(found.toPath()));
            // The entry named with NATIVE_CODE is not extracted, so findLibrary returns null.
            assertNull(find.invoke(loader, Library.NATIVE_CODE + "probe"));
            found = (File) find.invoke(loader, "jarprobe.d/libjarprobe.so");
            assertEquals(new File((String) folder.get(loader), "jarprobe.d/libjarprobe.so"), found);
            // Deletes the extracted file and then its folder; both deletes must succeed, which
            // needs the folder to be empty.
            assertTrue(found.delete() && found.getParentFile().delete());
        }
    }

    @Test
    public void searchPathsAndNames() throws Exception {
        File a = tmp.newFolder("a"), b = tmp.newFolder("b"), c = tmp.newFolder("c"), d = tmp.newFolder("d");
        File inA = write(a, "libfolderprobe.so", new byte[]{1});
        File inB = write(b, "libfolderprobe.so", new byte[]{2});
        File inD = write(d, "libpathprobe.so", new byte[]{3});
        DefaultLibraryLoader loader = new DefaultLibraryLoader(getClass().getClassLoader(), c.getPath(), Library.NATIVE_CODE);
        // Neither a nor b is on the search path yet, so nothing is found.
        assertNull(loader.findLibrary("folderprobe"));
        loader.addPath(a);
        loader.addPath(b);
        // Added paths are searched in the order added, so a wins; prependPath(b) then puts b ahead
        // of a.
        assertEquals(inA, loader.findLibrary("folderprobe"));
        loader.prependPath(b);
        assertEquals(inB, loader.findLibrary("folderprobe"));
        // An absolute path resolves to that exact file.
        assertEquals(inA, loader.findLibrary(inA.getAbsolutePath()));
        assertNull(loader.findLibrary("pathprobe"));
        // A string of directories joined by the path separator adds each one; d's file is then
        // found by its full file name.
        loader.addPath(c.getPath() + File.pathSeparator + d.getPath());
        assertEquals(inD, loader.findLibrary("libpathprobe.so"));
        try {
            loader.loadLibrary("nosuchprobe");
            fail();
        } catch (LibraryNotFoundException expected) {
        }

        assertEquals(".so", DefaultLibraryLoader.getLibraryExtension());
        // mapLibraryName adds lib and .so to a bare name and leaves names containing .so as they
        // are, including names with a version suffix.
        assertEquals("libfoo.so", DefaultLibraryLoader.mapLibraryName("foo"));
        assertEquals("libc.so.6", DefaultLibraryLoader.mapLibraryName("libc.so.6"));
        assertEquals("x.so", DefaultLibraryLoader.mapLibraryName("x.so"));
        // urlToPath percent-decodes: %20 becomes a space, %25 a percent sign, %2F a slash, and
        // UTF-8 escapes such as %C3%A9 become é.
        assertEquals("/t/a b/c%d/e", DefaultLibraryLoader.urlToPath(new URL("file:/t/a%20b/c%25d%2Fe")));
        assertEquals("/t/\u00e9t\u00e9/x", DefaultLibraryLoader.urlToPath(new URL("file:/t/%C3%A9t%C3%A9/x")));
        assertEquals("/t/plain", DefaultLibraryLoader.urlToPath(new URL("file:/t/plain")));
    }
}
