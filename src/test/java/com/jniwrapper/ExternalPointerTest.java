/*
 * Tests reading memory that C allocates and returns. Strings from getenv, strdup and wcsdup are
 * read through ExternalStringPointer. Int32 and Char arrays are read through ExternalArrayPointer,
 * from a MemoryBuffer or from a strdup result. Null handles are also covered. Memory from strdup
 * and wcsdup is freed with libc free afterwards.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ExternalPointerTest {
    static final String C = "libc.so.6";

    static PrimitiveArray cString(byte[] s) {
        // The array is one element longer than the bytes and that last element is never set,
        // serving as the terminator; the 0xFF mask keeps bytes above 127 as 128..255 instead of
        // negative chars, for example byte -61 becomes 195.
        PrimitiveArray a = new PrimitiveArray(Char.class, s.length + 1);
        for (int i = 0; i < s.length; i++) ((Char) a.getElement(i)).setValue((char) (s[i] & 0xFF));
        return a;
    }

    static void free(long handle) {
        // free takes the raw address wrapped as a void pointer and returns nothing.
        Function.call(C, "free", null, new Pointer.Void(handle));
    }

    @Test
    public void readStringsMadeByC() {
        // The constructor flag chooses the character width: false for these char strings, true for
        // the wcsdup result below.
        ExternalStringPointer home = new ExternalStringPointer(false);
        Function.call(C, "getenv", home, new Pointer(cString("HOME".getBytes())));
        assertEquals(System.getenv("HOME"), home.readString());

        byte[] utf8 = "h\u00e9llo w".getBytes(StandardCharsets.UTF_8);
        ExternalStringPointer dup = new ExternalStringPointer(false);
        Function.call(C, "strdup", dup, new Pointer(cString(utf8)));
        assertEquals(new String(utf8), dup.readString());
        free(dup.getValue());

        String text = "wide \u0436\u00e9!";
        // One extra element terminates the wide string.
        PrimitiveArray wide = new PrimitiveArray(WideChar.class, text.length() + 1);
        for (int i = 0; i < text.length(); i++) ((WideChar) wide.getElement(i)).setValue(text.charAt(i));
        ExternalStringPointer w = new ExternalStringPointer(true);
        Function.call(C, "wcsdup", w, new Pointer(wide));
        assertEquals(text, w.readString());
        free(w.getValue());
    }

    @Test
    public void readArraysMadeByC() {
        // The 16 bytes hold four Int32 values from 10*i-5: -5, 5, 15, 25.
        MemoryBuffer mem = DataBufferFactory.getInstance().allocateMemoryBuffer(16);
        for (int i = 0; i < 4; i++) mem.writeInt(i * 4, 10 * i - 5);
        PrimitiveArray ints = new PrimitiveArray(Int32.class, 0);
        ExternalArrayPointer p = new ExternalArrayPointer(ints);
        p.setExternalSource(mem.getHandle(), 0);
        // readArray(n) copies n elements from the external address into the referenced array,
        // setting its count: first 3, then 4, which brings in 25.
        p.readArray(3);
        assertEquals(3, ints.getElementCount());
        assertEquals(-5, ((Int32) ints.getElement(0)).getValue());
        assertEquals(15, ((Int32) ints.getElement(2)).getValue());
        p.readArray(4);
        assertEquals(25, ((Int32) ints.getElement(3)).getValue());

        // Returned pointer: passed on before reading, C memory is not overwritten.
        PrimitiveArray chars = new PrimitiveArray(Char.class, 3);
        ExternalArrayPointer r = new ExternalArrayPointer(chars);
        Function.call(C, "strdup", r, new Pointer(cString("abc".getBytes())));
        LongInt len = new LongInt();
        Function.call(C, "strlen", len, r);
        assertEquals(3, len.getValue());
        assertSame(chars, r.getReferencedObject());
        // The referenced array already reads abc after the calls, before any readArray.
        assertEquals("abc", new String(chars.getBytes()));
        // Reading 2 elements shrinks the array's count to 2 and keeps 'b' at index 1.
        r.readArray(2);
        assertEquals(2, chars.getElementCount());
        assertEquals('b', ((Char) chars.getElement(1)).getValue());
        // getPointerHandle gives the C address that strdup returned, which free needs.
        free(r.getPointerHandle());
    }

    @Test
    public void nullHandles() {
        try {
            // A pointer that never got an address throws NullPointerException when read.
            new ExternalStringPointer(false).readString();
            fail();
        } catch (NullPointerException expected) {
        }
        PrimitiveArray a = new PrimitiveArray(Int32.class, 2);
        ExternalArrayPointer p = new ExternalArrayPointer(a);
        // getenv returns NULL for an unset variable, so p is null but keeps its referenced array;
        // reading 1 element throws, while reading 0 empties the array.
        Function.call(C, "getenv", p, new Pointer(cString("NO_SUCH_VARIABLE_HERE_42".getBytes())));
        assertTrue(p.isNull());
        assertSame(a, p.getReferencedObject());
        try {
            p.readArray(1);
            fail();
        } catch (IllegalStateException expected) {
        }
        p.readArray(0);
        assertEquals(0, a.getElementCount());
    }
}
