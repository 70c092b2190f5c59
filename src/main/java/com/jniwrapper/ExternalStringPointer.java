/*
 * Reads a zero-terminated native string. The length is measured natively with wcslen or strlen,
 * then an ExternalArrayPointer resizes a WideChar or Char array to that length and fills it from
 * the same address. The wide or narrow choice is fixed at construction, by default from the
 * platform.
 */
package com.jniwrapper;

public class ExternalStringPointer extends Pointer.Void {
    private PrimitiveArray charArray;
    private ExternalArrayPointer arrayPointer;
    private boolean unicode;

    public ExternalStringPointer() {
        this(PlatformContext.isUnicode());
    }

    public ExternalStringPointer(boolean unicode) {
        this.unicode = unicode;
        Class elementClass = unicode ? WideChar.class : Char.class;
        charArray = new PrimitiveArray (elementClass, 0);

        arrayPointer = new ExternalArrayPointer(charArray);
    }

    public ExternalStringPointer(Pointer.Void pointer) {
        this();
        setValue(pointer.getValue());
    }

    public ExternalStringPointer(long handle) {
        this();
        setValue(handle);
    }

    /**
     * A null pointer throws NullPointerException. A zero length gives an empty string, because
     * readArray then reads nothing.
     */
    public String readString() {
        String result;
        if (isNull()) {
            throw new NullPointerException("Handle to external string is null");
        }
        long handle = getValue();
        int length = unicode ?
                PlatformContext.wcslen(handle) :
                PlatformContext.strlen(handle);
        arrayPointer.setExternalSource(handle, getLength());
        arrayPointer.readArray(length);
        byte[] bytes = charArray.getBytes();
        if (unicode) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                sb.append(((WideChar) charArray.getElement(i)).getValue());
            }
            result = sb.toString();
        } else {
            // Narrow text is decoded from the raw bytes with the JVM default charset.
            result = new String(bytes);
        }
        return result;
    }

    public boolean isUnicodeString() {
        return unicode;
    }

    static public Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static Class wideCharClass = WideChar.class;
    public static Class charClass = Char.class;
}
