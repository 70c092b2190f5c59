/*
 * Checks Structure, Union and ComplexArray memory layout against real C library functions and
 * against expected offsets. div, ldiv, gettimeofday and memset fill or read structures and arrays
 * passed by pointer, and qsort reorders a ComplexArray through a Java Callback. Also covers member
 * padding under the default and explicit alignments, resizing, copying, cloning and printing of
 * complex arrays, and that members read and write the same bytes as their enclosing structure.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import org.junit.Test;

public class StructureTest {
    static final String C = "libc.so.6";

    static class TimeVal extends Structure {
        /**
         * LongInt fields follow the C long width, which holds tv_sec and tv_usec in struct timeval
         * on this platform.
         */
        LongInt sec = new LongInt(), usec = new LongInt();
        TimeVal() { init(new Parameter[]{sec, usec}); }
    }

    static class DivT extends Structure {
        Int32 quot = new Int32(), rem = new Int32();
        DivT() { init(new Parameter[]{quot, rem}); }
    }

    static class LDivT extends Structure {
        LongInt quot = new LongInt(), rem = new LongInt();
        LDivT() { init(new Parameter[]{quot, rem}); }
    }

    static class Pair extends Structure {
        Int32 key = new Int32();
        Int16 tag = new Int16();
        Pair() { init(new Parameter[]{key, tag}); }
        Pair(int k, int t) { this(); key.setValue(k); tag.setValue((short) t); }
    }

    static class Mixed extends Structure {
        Char c = new Char();
        DoubleFloat d = new DoubleFloat();
        Int16 s = new Int16();
        Mixed(int alignment) {
            Parameter[] m = {c, d, s};
            if (alignment == 0) init(m); else init(m, (short) alignment);
        }
    }

    @Test
    public void structuresAndArraysThroughC() {
        TimeVal tv = new TimeVal();
        Function.call(C, "gettimeofday", new Int32(), new Pointer(tv), new Pointer.Void(0));
        // Converts the native time to milliseconds and accepts up to 5 seconds of difference from
        // the JVM clock.
        long ms = tv.sec.getValue() * 1000 + tv.usec.getValue() / 1000;
        assertTrue(Math.abs(System.currentTimeMillis() - ms) < 5000);
        assertTrue(tv.usec.getValue() >= 0 && tv.usec.getValue() < 1000000);

        DivT d = new DivT();
        Function.call(C, "div", d, new Int32(7), new Int32(2));
        assertEquals(3, d.quot.getValue());
        assertEquals(1, d.rem.getValue());
        LDivT ld = new LDivT();
        // C division truncates toward zero: -40000000001 / 10 gives quotient -4000000000 and
        // remainder -1.
        Function.call(C, "ldiv", ld, new LongInt(-40000000001L), new LongInt(10));
        assertEquals(-4000000000L, ld.quot.getValue());
        assertEquals(-1, ld.rem.getValue());

        PrimitiveArray bytes = new PrimitiveArray(Int8.class, 6);
        ((Int8) bytes.getElement(5)).setValue((byte) 9);
        // Only 5 of the 6 bytes are set, so element 5 must keep its 9; this shows the array is
        // passed by address with no overrun.
        Function.call(C, "memset", new Pointer.Void(), new Pointer(bytes), new Int32(0x41), new LongInt(5));
        for (int i = 0; i < 5; i++) {
            assertEquals(0x41, ((Int8) bytes.getElement(i)).getValue());
        }
        assertEquals(9, ((Int8) bytes.getElement(5)).getValue());
    }

    @Test
    public void complexArraySortedByQsort() {
        int[] keys = {5, -3, 9, 1, 7};
        Parameter[] elements = new Parameter[keys.length];
        for (int i = 0; i < keys.length; i++) elements[i] = new Pair(keys[i], 100 + keys[i]);
        ComplexArray array = new ComplexArray(elements);
        // Pair is a 4-byte Int32 plus a 2-byte Int16, padded to the Int32's alignment: 6 rounds up
        // to 8.
        int size = new Pair().getLength();
        assertEquals(8, size);
        assertEquals(keys.length * size, array.getLength());
        Callback cmp = new Callback(new Parameter[]{new Pointer(new Pair()), new Pointer(new Pair())}, new Int32()) {
            public void callback() {
                // The callback reads the two Pairs that qsort's element pointers refer to and
                // returns their key order through the Int32 return value.
                Pair a = (Pair) ((Pointer) getParameters()[0]).getReferencedObject();
                Pair b = (Pair) ((Pointer) getParameters()[1]).getReferencedObject();
                ((Int32) getReturnValue()).setValue(Integer.compare(a.key.getValue(), b.key.getValue()));
            }
        };
        try {
            Function.call(C, "qsort", null, new Pointer(array), new LongInt(keys.length), new LongInt(size), cmp);
        } finally {
            // The callback is disposed in finally so that it is released even when the call
            // throws.
            cmp.dispose();
        }
        int[] sorted = {-3, 1, 5, 7, 9};
        for (int i = 0; i < sorted.length; i++) {
            Pair p = (Pair) array.getElement(i);
            assertEquals(sorted[i], p.key.getValue());
            // The tag moving with each key shows that whole 8-byte elements were swapped in native
            // memory.
            assertEquals(100 + sorted[i], p.tag.getValue());
        }
    }

    @Test
    public void complexArrayResizeCopyCloneAndPrint() {
        ComplexArray array = new ComplexArray(new Pair(1, 2), 2);
        ((Pair) array.getElement(0)).key.setValue(10);
        ((Pair) array.getElement(1)).key.setValue(11);
        // Growing from 2 to 4 keeps the first two elements; the new ones take the prototype's
        // values, key 1 and tag 2.
        array.setElementCount(4);
        assertEquals(4, array.getElementCount());
        assertEquals(32, array.getLength());
        assertEquals(10, ((Pair) array.getElement(0)).key.getValue());
        assertEquals(11, ((Pair) array.getElement(1)).key.getValue());
        Pair added = (Pair) array.getElement(3);
        assertEquals(1, added.key.getValue());
        assertEquals(2, added.tag.getValue());
        added.key.setValue(13);
        assertEquals(13, ((Pair) array.getElement(3)).key.getValue());
        // Each added slot is its own Pair object, so changing element 3 leaves element 2 alone.
        assertNotSame(added, array.getElement(2));
        byte[] b = array.getBytes();
        assertEquals(32, b.length);
        // Element 3 starts at 3 × 8 = 24, and this index reads the key's low byte, which assumes a
        // little-endian machine.
        assertEquals(13, b[24]);
        array.setElementCount(1);
        // Shrinking to 1 element leaves 8 bytes and keeps element 0's key.
        assertEquals(8, array.getLength());
        assertEquals(10, ((Pair) array.getElement(0)).key.getValue());

        ComplexArray copy = new ComplexArray(new Pair(), 3);
        ComplexArray.arrayCopy(array, copy);
        // The copy takes the source's single element count, not its own 3, and holds its own
        // element objects.
        assertEquals(1, copy.getElementCount());
        assertEquals(10, ((Pair) copy.getElement(0)).key.getValue());
        assertNotSame(array.getElement(0), copy.getElement(0));
        ComplexArray clone = (ComplexArray) array.clone();
        ((Pair) clone.getElement(0)).key.setValue(77);
        assertEquals(10, ((Pair) array.getElement(0)).key.getValue());
        assertEquals(77, ((Pair) clone.getElement(0)).key.getValue());
        // Cloning an empty array must work and keep the count at 0.
        assertEquals(0, ((ComplexArray) new ComplexArray(new Pair(), 0).clone()).getElementCount());

        // toString is a fixed header of byte length, entry class and count, followed by each
        // entry's own text indented by 12.
        String expected = ComplexArray.class.getName() + ": \\\n    Array length in bytes: 8 \\\n"
                + "    Entry class name: " + Pair.class.getName() + " \\\n    Entry count: 1 \\\n    Entries: \\\n{\n"
                + Parameter.indent(array.getElement(0).toString(), 12) + "\n}";
        assertEquals(expected, array.toString());
    }

    @Test
    public void layoutWithAlignments() {
        Mixed m = new Mixed(0);
        // Default layout puts the char at 0, pads the double to 8 and the short to 16, then pads
        // the total to a multiple of the double's 8: 18 becomes 24.
        assertEquals(24, m.getLength());
        assertEquals(8, m.getAlignmentRequirement());
        assertEquals(8, m.d.getDataBufferOffset() - m.c.getDataBufferOffset());
        assertEquals(16, m.s.getDataBufferOffset() - m.c.getDataBufferOffset());
        Mixed packed = new Mixed(1);
        // With 1-byte packing the members follow one another: 1 + 8 + 2 = 11 bytes, with the short
        // at 9.
        assertEquals(11, packed.getLength());
        assertEquals(1, packed.getAlignmentRequirement());
        assertEquals(9, packed.s.getDataBufferOffset() - packed.c.getDataBufferOffset());
        Mixed two = new Mixed(2);
        // Alignment 2 puts the double at 2 and the short at 10, for 12 bytes.
        assertEquals(12, two.getLength());
        assertEquals(2, two.d.getDataBufferOffset() - two.c.getDataBufferOffset());

        Pair inner = new Pair(0x01020304, 0);
        Structure outer = new Structure();
        outer.init(new Parameter[]{new Char('c'), inner});
        // The nested Pair aligns to 4, so it starts at 4 after the char, giving 4 + 8 = 12 bytes.
        assertEquals(12, outer.getLength());
        // Byte 4 is the nested key's first byte, which on a little-endian machine is its lowest
        // byte, 0x04.
        assertEquals(4, outer.getBytes()[4]);

        Int16 small = new Int16();
        Int64 big = new Int64();
        Char ch = new Char();
        Union u = new Union(new Parameter[]{small, ch, big});
        assertEquals(8, u.getLength());
        assertEquals(8, u.getAlignmentRequirement());
        big.setValue(0x0102030405060708L);
        // All union members share one buffer, so writing big is seen through every member view.
        assertEquals(big.getValue(), ((Int64) u.getMembers()[2]).getValue());
        // small reads the first two bytes of big, which on a little-endian machine are its lowest
        // bytes, 0x0708.
        assertEquals(0x0708, small.getValue());
        Union odd = new Union(new Parameter[]{new Int32(), new PrimitiveArray(Char.class, 5)});
        // The largest member is 5 chars, rounded up to the Int32's 4-byte alignment: 8 bytes.
        assertEquals(8, odd.getLength());
    }

    @Test
    public void membersShareStructureStorage() {
        Mixed m = new Mixed(0);
        m.s.setValue((short) 0x1234);
        m.c.setValue('A');
        // getBytes exposes the structure's layout: the char at 0 and the short at 16, stored low
        // byte first on little-endian.
        byte[] b = m.getBytes();
        assertEquals('A', b[0]);
        assertEquals(0x34, b[16]);
        assertEquals(0x12, b[17]);
        b[16] = 0x55;
        b[0] = 'z';
        new DoubleFloat(2.5).write(b, 8);
        // read reloads every member from the edited array, showing the members are views over the
        // structure's bytes.
        m.read(b, 0);
        assertEquals(0x1255, m.s.getValue());
        assertEquals('z', m.c.getValue());
        assertEquals(2.5, m.d.getValue(), 0);
        Mixed c = (Mixed) m.clone();
        c.s.setValue((short) 1);
        // The clone has its own storage, so changing it leaves the original's short at 0x1255.
        assertEquals(0x1255, m.s.getValue());
        assertEquals(1, ((Int16) c.getMember(2)).getValue());
    }
}
