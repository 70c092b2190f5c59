/*
 * Passes value types through real C functions and checks the results. Also covers how unsigned
 * types and Char widen the same all-ones bytes, Char's 0–255 range, equality and cloning, float
 * precision, and PointerBuffer's offset checks. A DelegatingParameter wrapper is used both as a
 * return target and as an argument.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import java.nio.ByteOrder;

import org.junit.Test;

public class ValueTypesTest {
    static final String C = "libc.so.6";
    /**
     * Records the host byte order, because ntohs only swaps bytes on little-endian machines.
     */
    static final boolean LE = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    static class Wrapped extends DelegatingParameter {
        Wrapped(Parameter p) { super(p); }
    }

    static class AllOnes extends Structure {
        UInt8 u8 = new UInt8();
        Char c = new Char();
        UInt16 u16 = new UInt16();
        UInt32 u32 = new UInt32();
        UShortInt us = new UShortInt();
        Int8 i8 = new Int8();
        Int64 i64 = new Int64();
        AllOnes() { init(new Parameter[]{u8, c, u16, u32, us, i8, i64}); }
    }

    @Test
    public void valueTypesThroughC() {
        Wrapped w = new Wrapped(new Int32());
        // Both the return slot and the argument are wrappers; the result is read back through
        // getValueObject.
        Function.call(C, "abs", w, new Wrapped(new Int32(-42)));
        assertEquals(42, ((Int32) w.getValueObject()).getValue());
        Int8 i8 = new Int8();
        Function.call(C, "abs", i8, new Int8((byte) -100));
        assertEquals(100, i8.getValue());
        Int16 i16 = new Int16();
        Function.call(C, "abs", i16, new Int16((short) -30000));
        assertEquals(30000, i16.getValue());
        ShortInt si = new ShortInt();
        Function.call(C, "abs", si, new ShortInt((short) -7));
        assertEquals(7, si.getValue());
        UShortInt us = new UShortInt();
        Function.call(C, "ntohs", us, new UShortInt(0x12F0));
        // On a little-endian host ntohs swaps 0x12F0 to 0xF012; on a big-endian host the value is
        // unchanged.
        assertEquals(LE ? 0xF012 : 0x12F0, us.getValue());
        UInt8 u8 = new UInt8();
        Function.call(C, "toupper", u8, new UInt8((short) 'b'));
        assertEquals('B', u8.getValue());
        WideChar wc = new WideChar();
        Function.call(C, "towupper", wc, new WideChar('z'));
        assertEquals('Z', wc.getValue());
    }

    @Test
    public void unsignedAndHighCharReadFromCMemory() {
        AllOnes s = new AllOnes();
        // Every byte of the structure, padding included, is set to 0xFF through C memset.
        Function.call(C, "memset", new Pointer.Void(), new Pointer(s), new Int32(0xFF), new LongInt(s.getLength()));
        assertEquals(255, s.u8.getValue());
        assertEquals(65535, s.u16.getValue());
        // Unsigned members read all-ones bytes as their largest values, and signed ones read them
        // as -1.
        assertEquals(4294967295L, s.u32.getValue());
        assertEquals(65535, s.us.getValue());
        assertEquals(-1, s.i8.getValue());
        assertEquals(-1, s.i64.getValue());
        assertEquals((byte) 0xFF, (byte) s.c.getValue());
    }

    @Test
    public void charRulesAndFloats() {
        Char c = new Char('a');
        try {
            // 256 does not fit in one byte, so setValue rejects it and the old 'a' stays.
            c.setValue((char) 256);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals('a', c.getValue());
        c.setValue((char) 255);
        assertEquals(255, c.getValue());
        Char x = new Char('x'), y = new Char('x');
        assertEquals(x, y);
        assertEquals(x.hashCode(), y.hashCode());
        assertFalse(x.equals(new Char('y')));
        Char copy = (Char) x.clone();
        copy.setValue('k');
        assertEquals('x', x.getValue());
        assertEquals('k', copy.getValue());

        DoubleFloat d = new DoubleFloat(Math.PI);
        DoubleFloat dc = (DoubleFloat) d.clone();
        d.setValue(-1e-300);
        assertEquals(Math.PI, dc.getValue(), 0);
        assertEquals(-1e-300, d.getValue(), 0);
        assertEquals(8, d.getLength());
        SingleFloat f = new SingleFloat(0.1);
        assertEquals(4, f.getLength());
        // SingleFloat keeps only float precision, so reading back 0.1 gives 0.1f widened to
        // double.
        assertEquals((double) 0.1f, f.getValue(), 0);
    }

    @Test
    public void pointerBufferOffsetCheck() {
        PointerBuffer b = new PointerBuffer();
        try {
            // The test expects offsets 4 and 8 to be rejected and offset 0 to round-trip a pointer
            // value.
            b.readPointer(4);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            b.writePointer(8, 1);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        b.writePointer(0, 0x1234567890L);
        assertEquals(0x1234567890L, b.readPointer(0));
    }
}
