/*
 * Tests Java callbacks that C calls through libc qsort. The tests cover sorting with a Java
 * comparator, an exception in a callback that is logged to System.err while the sort still
 * finishes, nested calls that must not clobber the outer call's arguments, void callbacks that
 * take no arguments, and dispose releasing the native stub so the callback object can be
 * garbage-collected. The helpers build Int32 arrays, print them and call qsort. Cmp reads both
 * pointed-to Int32 values and stores their comparison as its return value.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import org.junit.Test;

public class CallbackTest {
    static PrimitiveArray ints(int... v) {
        PrimitiveArray a = new PrimitiveArray(Int32.class, v.length);
        for (int i = 0; i < v.length; i++) ((Int32) a.getElement(i)).setValue(v[i]);
        return a;
    }

    static String str(PrimitiveArray a) {
        StringBuilder s = new StringBuilder();
        // getLength counts bytes, so dividing by 4 gives the number of Int32 elements.
        for (int i = 0; i < a.getLength() / 4; i++) s.append(((Int32) a.getElement(i)).getValue()).append(' ');
        return s.toString().trim();
    }

    static void qsort(PrimitiveArray a, Callback cmp) {
        // qsort gets the array's address, the element count, an element size of 4 and the
        // comparator; it returns void, so the result is null.
        Function.call("libc.so.6", "qsort", null,
                new Parameter[]{new Pointer(a), new LongInt(a.getLength() / 4), new LongInt(4), cmp});
    }

    static class Cmp extends Callback {
        Cmp() { super(new Parameter[]{new Pointer(new Int32()), new Pointer(new Int32())}, new Int32()); }
        static int arg(Parameter[] p, int i) { return ((Int32) ((Pointer) p[i]).getReferencedObject()).getValue(); }
        /**
         * The no-argument callback reads the current call's arguments from getParameters and
         * writes its answer into getReturnValue.
         */
        void compare() { ((Int32) getReturnValue()).setValue(Integer.compare(arg(getParameters(), 0), arg(getParameters(), 1))); }
        public void callback() { compare(); }
    }

    @Test
    public void qsortSortsWithCallbackComparator() {
        PrimitiveArray a = ints(5, -3, 9, 1, 7, 0);
        Cmp cmp = new Cmp();
        qsort(a, cmp);
        cmp.dispose();
        assertEquals("-3 0 1 5 7 9", str(a));
    }

    @Test
    public void failingCallbackIsLoggedAndCallGoesOn() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Sends System.err to a buffer so the logged failure can be searched; the finally block
        // puts the real stream back.
        System.setErr(new PrintStream(log, true));
        PrimitiveArray a = ints(3, 1, 2);
        Cmp cmp = new Cmp() {
            // compare runs before the throw, so qsort still gets a result for each comparison and
            // sorts to 1 2 3.
            public void callback() { compare(); throw new IllegalStateException("boom"); }
        };
        try {
            qsort(a, cmp);
        } finally {
            System.setErr(err);
            cmp.dispose();
        }
        assertEquals("1 2 3", str(a));
        assertTrue(log.toString(), log.toString().contains("has failed: boom"));
    }

    @Test
    public void nestedCallKeepsOuterArguments() {
        // Runs the same nested case with both settings of setUseFieldsForCallbackParameters.
        for (boolean fields : new boolean[]{true, false}) {
            PrimitiveArray outer = ints(4, 3, 2, 1), inner = ints(30, 10, 20);
            boolean[] nested = {false};
            Cmp cmp = new Cmp() {
                public void callback(Parameter[] p, Parameter r) {
                    // The first comparison starts a whole inner qsort that uses this callback as
                    // comparator; the outer comparison's p must still hold the outer arguments
                    // afterwards, or outer would not end up as 1 2 3 4.
                    if (!nested[0]) { nested[0] = true; qsort(inner, this); }
                    ((Int32) r).setValue(Integer.compare(arg(p, 0), arg(p, 1)));
                }
            };
            cmp.setUseFieldsForCallbackParameters(fields);
            qsort(outer, cmp);
            cmp.dispose();
            assertEquals("10 20 30", str(inner));
            assertEquals("1 2 3 4", str(outer));
        }
    }

    @Test
    public void voidAndNoArgumentCallbacksRunWhenNested() {
        StringBuilder runs = new StringBuilder();
        Callback cb = new Callback() {
            public void callback() {
                runs.append('x');
                // The first run calls its own native entry point again, so callback runs twice and
                // leaves "xx"; the length check stops any deeper recursion.
                if (runs.length() == 1) new Function(toPointer().getValue(), (byte) 0).invoke(null);
            }
        };
        cb.setCallingConvention((byte) 2);
        // null for both the parameters and the return value gives a callback with no arguments and
        // no result, which the Function then invokes with a null result.
        cb.init(null, null);
        new Function(cb.toPointer().getValue(), (byte) 0).invoke(null);
        assertEquals("xx", runs.toString());

        Callback copying = new Callback(null, new Int32()) {
            public void callback() { }
            // With fields off, this overload receives the arguments; a callback with no parameters
            // must get p as null, which the result 7 confirms.
            public void callback(Parameter[] p, Parameter r) { ((Int32) r).setValue(p == null ? 7 : -1); }
        };
        copying.setUseFieldsForCallbackParameters(false);
        Int32 r = new Int32();
        new Function(copying.toPointer().getValue(), (byte) 0).invoke(r);
        assertEquals(7, r.getValue());
        cb.dispose();
        copying.dispose();
    }

    @Test
    public void disposeReleasesTheFunction() throws Exception {
        Cmp cmp = new Cmp();
        // A new callback has no native stub until toPointer makes one; dispose clears the stub,
        // and a second dispose is allowed.
        assertTrue(cmp.isNull());
        assertFalse(cmp.toPointer().isNull());
        assertFalse(cmp.isNull());
        cmp.dispose();
        assertTrue(cmp.isNull());
        cmp.dispose();
        PrimitiveArray a = ints(2, 1);
        // Passing a disposed callback to a call builds its stub again, so the sort still works and
        // isNull turns false.
        qsort(a, cmp);
        assertEquals("1 2", str(a));
        assertFalse(cmp.isNull());
        cmp.dispose();
        // the C side no longer holds the callback object
        WeakReference<Cmp> ref = new WeakReference<>(cmp);
        cmp = null;
        // Up to 100 rounds of GC with a 50 ms wait; the reference can clear only once the native
        // side no longer holds the callback.
        for (int i = 0; i < 100 && ref.get() != null; i++) { System.gc(); Thread.sleep(50); }
        assertNull(ref.get());
    }
}
