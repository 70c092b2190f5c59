// Build tool, not part of the library: compiles the native library with gcc into the
// output folder and writes its checksum list next to the classes.
// Usage: java -cp <outputDir> NativeBuild.java <outputDir> <C source> <java.home>

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.Adler32;

public class NativeBuild {
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 3) {
            System.err.println("usage: NativeBuild <outputDir> <C source> <java.home>");
            System.exit(2);
        }
        Path out = Path.of(args[0]);
        String javaHome = args[2];
        // The file name comes from the platform spec's base name, mapped to the system's form,
        // e.g. "jniwrap" becomes "libjniwrap.so" on Linux. It must match the name
        // Library.ensureNativeCode asks the loader for.
        String name = System.mapLibraryName(
                com.jniwrapper.PlatformContext.getPlatform().getNativeLibraryName());
        Path lib = out.resolve(name);

        // jni.h is found through the JDK given as the third argument. Linking needs libffi and
        // libdl.
        List<String> cmd = List.of("gcc", "-shared", "-fPIC", "-O2", "-Wall",
                "-I" + javaHome + "/include", "-I" + javaHome + "/include/linux",
                args[1], "-o", lib.toString(), "-lffi", "-ldl");
        // inheritIO shows gcc's messages on this console, and waitFor blocks until gcc exits.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            System.err.println("gcc failed with exit code " + rc);
            System.exit(1);
        }

        // The checksum covers the built library's bytes, so every rebuild writes a fresh list.
        Adler32 sum = new Adler32();
        sum.update(Files.readAllBytes(lib));
        Path versions = out.resolve("com/jniwrapper/jniw.versions.xml");
        Files.createDirectories(versions.getParent());
        Files.writeString(versions, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<versions>\n"
                + "  <checksum>" + sum.getValue() + "</checksum>\n</versions>\n");
    }
}
