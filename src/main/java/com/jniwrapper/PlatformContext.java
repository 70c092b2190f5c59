package com.jniwrapper;

/**
 * The PlatformContext class provides native platform
 * and environment-specific information: size of C++ data types, byte order, etc.
 */
public final class PlatformContext
{
    /**
     * Native sizes and settings are fetched lazily on the first getter call, not in the static
     * initializer. Volatile, so a thread that sees it true also sees the values set before it.
     */
    private static volatile boolean initialized = false;

    private static int boolLength;
    private static int wideCharLength;
    private static int pointerLength;
    /**
     * -1 means the aligned pointer length has not been computed yet.
     */
    private static int alignedPointerLength = -1;
    private static int shortLength;
    private static int intLength;
    private static int longLength;
    private static int floatLength;
    private static int doubleLength;
    private static int longDoubleLength;
    private static boolean littleEndian;
    private static short parameterAlignment;
    private static short defaultStructureAlignment;
    private static byte defaultCallingConvention;
    private static boolean unicode;
    private static boolean windows;
    private static boolean linux;
    private static boolean macOS;
    private static boolean sunOS;
    private static boolean aix;

    private static boolean x32;
    private static boolean x64;
    private static boolean ppc;
    private static boolean ppc64;
    private static boolean sparc;
    private static boolean sparc64;

    private static PlatformSpec platform;

    /**
     * Selects the platform using only the os.name and os.arch properties, before any native code
     * is loaded. ppc is also true for "ppc64", so a ppc64 check must come before the ppc check.
     * x32 matches any arch ending in "86", such as "i386" or "x86", but not "x86_64".
     */
    static
    {
        final String osName = System.getProperty("os.name");
        final String osArch = System.getProperty("os.arch");

        windows = osName.startsWith("Windows");
        linux = osName.equals("Linux");
        macOS = osName.startsWith("Mac");
        sunOS = osName.equals("SunOS");
        aix = osName.equals("AIX");

        x32 = osArch.endsWith("86");
        x64 = osArch.equals("amd64") || osArch.equals("x86_64");

        ppc = osArch.startsWith("ppc");
        ppc64 = osArch.equals("ppc64");

        sparc = osArch.equals("sparc");
        sparc64 = osArch.equals("sparcv9");

        if (isMacOS())
        {
            if (isPPC())
            {
                platform = new MacPpcPlatform();
            } else if (isX64())
            {
                platform = new MacX64Platform();
            } else {
                platform = new DefaultPlatform();
            }
        } else if (isWindows())
        {
            if (isX64())
            {
                platform = new WindowsX64Platform();
            } else {
                platform = new DefaultPlatform();
            }
        } else if (isLinux())
        {
            if (isX64())
            {
                platform = new PlatformBase();
            } else if (isPPC64())
            {
                // Must come before isPPC, which is also true on ppc64.
                platform = new Ppc64Platform();
            } else if (isPPC())
            {
                platform = new LinuxPpcPlatform();
            } else {
                platform = new DefaultPlatform();
            }
        } else if (isSunOS())
        {
            if (isSparc())
            {
                platform = new SunOSSparcPlatformSupport();
            } else if (isSparc64())
            {
                platform = new SunOSSparc64PlatformSupport();
            } else if (isX64())
            {
                platform = new SunOs64Platform();
            } else {
                platform = new DefaultPlatform();
            }
        } else if (isAIX())
        {
            if (isPPC())
            {
                platform = new AixPpcPlatform();
            } else {
                platform = new DefaultPlatform();
            }
        } else {
            platform = new DefaultPlatform();
        }
    }

    public static boolean isWindows()
    {
        return windows;
    }

    public static boolean isLinux()
    {
        return linux;
    }

    public static boolean isMacOS()
    {
        return macOS;
    }

    public static boolean isSunOS()
    {
        return sunOS;
    }

    public static boolean isAIX()
    {
        return aix;
    }

    public static boolean isX32()
    {
        return x32;
    }

    public static boolean isX64()
    {
        return x64;
    }

    public static boolean isPPC()
    {
        return ppc;
    }

    public static boolean isPPC64()
    {
        return ppc64;
    }

    public static boolean isSparc()
    {
        return sparc;
    }

    public static boolean isSparc64()
    {
        return sparc64;
    }

    /**
     * Returns a PlatformSpec instance specific to the current platform.
     */
    public static PlatformSpec getPlatform()
    {
        return platform;
    }

    /**
     * Only static members are used; no instances are created.
     */
    private PlatformContext()
    {
    }

    /**
     * Returns the length in bytes of the C++ <code>char</code> data type
     * in the current native environment.
     *
     * @return length in bytes.
     */
    public static int getCharLength()
    {
        // C defines sizeof(char) as 1, so no native call is made here.
        return 1;
    }

    /**
     * Returns the length in bytes of the C++ <code>wchar_t</code> data type
     * in the current native environment.
     *
     * @return length in bytes
     */
    public static int getWideCharLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return wideCharLength;
    }

    private static native int doGetWideCharLength();

    /**
     * Returns the length in bytes of the C++ <code>bool</code> data type
     * in the current native environment.
     *
     * @return length in bytes
     */
    public static int getBoolLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return boolLength;
    }

    private static native int doGetBoolLength();


    /**
     * Returns the length in bytes of the C++ <i>pointer</i> data type
     * in the current native environment.
     *
     * @return length in bytes
     */
    public static int getPointerLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return pointerLength;
    }

    private static native int doGetPointerLength();

    /**
     * Returns the length in bytes of the C++ <code>short int</code> data type
     * in the current native environment.
     *
     * @return length in bytes
     */
    public static int getShortLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return shortLength;
    }

    private static native int doGetShortLength();

    /**
     * Returns the length in bytes of the C++ <code>int</code> data type
     * in the current native environment.
     *
     * @return length in bytes
     */
    public static int getIntLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return intLength;
    }

    private static native int doGetIntLength();

    /**
     * Returns the length in bytes of the C++ <code>long int</code> data type
     * in the current native environment.
     *
     * @return length in bytes
     */
    public static int getLongLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return longLength;
    }

    private static native int doGetLongLength();

    /**
     * Returns the length in bytes of the C++ <code>float</code> data type
     * in the current native environment.
     *
     * @return length in bytes
     */
    public static int getFloatLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return floatLength;
    }

    private static native int doGetFloatLength();

    /**
     * Returns the length in bytes of the C++ <code>double</code> data type
     * in the current native environment.
     *
     * @return length in bytes
     */
    public static int getDoubleLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return doubleLength;
    }

    private static native int doGetDoubleLength();

    /**
     * Returns the length in bytes of the C++ <code>long double</code> data type
     * in the current native environment.
     *
     * @return length in bytes
     */
    public static int getLongDoubleLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return longDoubleLength;
    }

    private static native int doGetLongDoubleLength();

    /**
     * Returns the <code>little-endian</code> status of the current platform.
     *
     * @return the <code>little-endian</code> status
     */
    public static boolean isLittleEndian()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return littleEndian;
    }

    private static native boolean doIsLittleEndian();

    /**
     * Returns the alignment used by C/C++ compilers on the current platform.
     */
    public static short getParameterAlignment()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return parameterAlignment;
    }

    private static native short doGetParameterAlignment();

    /**
     * Returns the default structure alignment of the current platform.
     */
    public static short getDefaultStructureAlignment()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return defaultStructureAlignment;
    }

    private static native short doGetDefaultStructureAlignment();

    /**
     * Returns the default calling convention for the current platform.
     */
    public static byte getDefaultCallingConvention()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return defaultCallingConvention;
    }

    private static native byte doGetDefaultCallingConvention();

    /**
     * Converts a Java <b><code>double</code></b> to platform native <b><code>float</code></b>.
     *
     * @param value a value of type <b><code>double</code> </b>in Java
     *
     * @return a byte array containing a value of type <b><code>float</code></b> in
     *         native format.
     */
    public static native byte[] convertDoubleToCFloat(double value);

    /**
     * See {@link #convertDoubleToCFloat(double)}.
     **/
    public static native double convertCFloatToDouble(byte[] value);

    /**
     * See {@link #convertDoubleToCFloat(double)}.
     **/
    public static native byte[] convertDoubleToCDouble(double value);

    /**
     * See {@link #convertDoubleToCFloat(double)}.
     **/
    public static native double convertCDoubleToDouble(byte[] value);


    /**
     * See {@link #convertDoubleToCFloat(double)}.
     **/
    public static native byte[] convertDoubleToCLongDouble(double value);

    /**
     * See {@link #convertDoubleToCFloat(double)}.
     **/
    public static native double convertCLongDoubleToDouble(byte[] value);

    /**
     * strlen() mirror implementation
     */
    public static native int strlen(long s);

    /**
     * wcslen() mirror implementation
     */
    public static native int wcslen(long s);

    /**
     * The native library must be loaded before the do* natives are called. initialized is set
     * last, so if a native call throws, the next getter tries again.
     */
    private static void ensureInitialized()
    {
        if (!initialized)
        {
            Library.ensureNativeCode();

            boolLength = doGetBoolLength();
            wideCharLength = doGetWideCharLength();
            pointerLength = doGetPointerLength();
            shortLength = doGetShortLength();
            intLength = doGetIntLength();
            longLength = doGetLongLength();
            floatLength = doGetFloatLength();
            doubleLength = doGetDoubleLength();
            longDoubleLength = doGetLongDoubleLength();
            littleEndian = doIsLittleEndian();
            parameterAlignment = doGetParameterAlignment();
            defaultStructureAlignment = doGetDefaultStructureAlignment();
            defaultCallingConvention = doGetDefaultCallingConvention();
            unicode = detectUnicode();

            initialized = true;
        }
    }

    /**
     * Returns false only for Windows 95, 98 and Me, judged by the os.name suffix. Every other
     * system is reported as Unicode.
     */
    private static boolean detectUnicode()
    {
        boolean result = true;
        String osName = System.getProperties().getProperty("os.name");
        if (osName.startsWith("Windows"))
        {
            if (osName.endsWith("95")
                    || osName.endsWith("98")
                    || osName.toLowerCase().endsWith("me"))
            {
                result = false;
            }
        }
        return result;
    }

    public static boolean isUnicode()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return unicode;
    }


    /**
     * Returns right-aligned size of pointer; e.g., for 32-bit architecture with 4 byte size of data bus,
     * method returns 4.
     */
    public static int getAlignedPointerLength()
    {
        if (alignedPointerLength == -1)
        {
            // Cached after the first call, because the pointer length and parameter alignment are
            // fixed once initialized.
            alignedPointerLength = getAlignedParameterLength(getPointerLength());
        }
        return alignedPointerLength;
    }

    /**
     * Returns the right-aligned length of a parameter designed by <code>paramLength</code>.<br>
     * If <code>paramLength</code> is less of default parameter alignment, the method returns
     * default alignment.<br>
     * Otherwise the method returns the roundest up <code>paramLength</code> with alignment ending
     * that is equal to default parameter alignment.<br>
     * E.g., if <code>paramLength</code> is 3 bytes and parameter alignment is 8 bytes, method
     * will return 8 (bytes).<br>
     * If <code>paramLength</code> is 7 bytes and parameter alignment is 4 bytes, method will
     * return 8 bytes.
     */
    public static int getAlignedParameterLength(int paramLength)
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        // Rounds up to a multiple of parameterAlignment, which must be positive. An exact multiple
        // stays the same (8 with alignment 4: 11 - 3 = 8). Zero stays 0, not the alignment (0 with
        // alignment 4: 3 - 3 = 0).
        paramLength += (parameterAlignment - 1);
        return paramLength - (paramLength % parameterAlignment);
    }

    public static int getAlignedParameterLength(Parameter param)
    {
        return getAlignedParameterLength(param.getLength());
    }

    /**
     * These version checks use only system properties and match by os.version prefix. They are
     * false on every system other than macOS.
     */
    public static boolean isTiger()
    {
        String version = System.getProperty("os.version");
        return isMacOS() && version.startsWith("10.4");
    }

     public static boolean isLeopard()
    {
        String version = System.getProperty("os.version");
        return isMacOS() && version.startsWith("10.5");
    }

    public static boolean isSnowLeopard()
    {
        String version = System.getProperty("os.version");
        return isMacOS() && version.startsWith("10.6");
    }


}
