/*
 * Calls real libc and libm functions through Function.call, Library.getFunction and raw handles.
 * Results are checked for integer widths from 8 to 64 bits, chars, floats, doubles and addresses,
 * and also for calls with no arguments and calls returning void. Further checks cover the errno
 * value that call returns and the exceptions for a missing function, a missing library and a zero
 * function address.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import java.lang.ref.Reference;
import org.junit.Test;

public class FunctionCallTest {
    static final String C = "libc.so.6", M = "libm.so.6";

    @Test
    public void callsLibcAndLibm() {
        Int32 i = new Int32();
        Function.call(C, "abs", i, new Int32(-5));
        assertEquals(5, i.getValue());
        LongInt n = new LongInt();
        Function.call(C, "strlen", n, new Pointer(ExternalPointerTest.cString("hello".getBytes())));
        assertEquals(5, n.getValue());
        DoubleFloat d = new DoubleFloat();
        // pow(2, 10) is exactly 1024.0, so the delta is 0.
        new Library(M).getFunction("pow", null).invoke(d, new DoubleFloat(2), new DoubleFloat(10));
        assertEquals(1024.0, d.getValue(), 0);
    }

    @Test
    public void everyWidthFloatsAndAddresses() {
        UInt16 s = new UInt16();
        // The test expects a little-endian host, where htons swaps the two bytes: 0xABCD becomes
        // 0xCDAB.
        Function.call(C, "htons", s, new UInt16(0xABCD));
        assertEquals(0xCDAB, s.getValue());
        UInt32 u = new UInt32();
        Function.call(C, "htonl", u, new UInt32(0x123456F0L));
        // htonl reverses all four bytes, so 12 34 56 F0 becomes F0 56 34 12; UInt32 returns this
        // value above 2^31 as a positive long.
        assertEquals(0xF0563412L, u.getValue());
        Int64 q = new Int64();
        // 2^40 and 2^35 need more than 32 bits, so a result cut to 32 bits would fail these
        // checks.
        Function.call(C, "llabs", q, new Int64(-(1L << 40)));
        assertEquals(1L << 40, q.getValue());
        LongInt l = new LongInt();
        Function.call(C, "labs", l, new LongInt(-(1L << 35)));
        assertEquals(1L << 35, l.getValue());
        Int32 i = new Int32();
        // abs takes an int, so Int8 -5 and Int16 -300 must arrive sign-extended to give 5 and 300.
        Function.call(C, "abs", i, new Int8((byte) -5));
        assertEquals(5, i.getValue());
        Function.call(C, "abs", i, new Int16((short) -300));
        assertEquals(300, i.getValue());
        Char c = new Char();
        Function.call(C, "toupper", c, new Char('q'));
        assertEquals('Q', c.getValue());
        Char high = new Char((char) 0xE9);
        // toupper is expected to return 0xE9 unchanged, and the argument high must keep its own
        // value after the call.
        Function.call(C, "toupper", c, high);
        assertEquals((byte) 0xE9, (byte) c.getValue());
        assertEquals((byte) 0xE9, (byte) high.getValue());
        SingleFloat f = new SingleFloat();
        Function.call(M, "sqrtf", f, new SingleFloat(2.25));
        assertEquals(1.5, f.getValue(), 0);
        DoubleFloat d = new DoubleFloat();
        // ldexp(3, 4) is 3 * 2^4 = 48, which mixes a double argument with an int argument.
        Function.call(M, "ldexp", d, new DoubleFloat(3), new Int32(4));
        assertEquals(48.0, d.getValue(), 0);

        MemoryBuffer mem = DataBufferFactory.getInstance().allocateMemoryBuffer(8);
        mem.writeByteArray(0, "hello\0".getBytes());
        Pointer.Void p = new Pointer.Void();
        Function.call(C, "strchr", p, new Pointer.Void(mem.getHandle()), new Int32('l'));
        // strchr returns the address of the first 'l', index 2 in hello, so the result is handle +
        // 2.
        assertEquals(mem.getHandle() + 2, p.getValue());
        // Keeps mem, and with it its native block, reachable until after the address comparison.
        Reference.reachabilityFence(mem);
    }

    @Test
    public void rawHandlesNoArgumentsAndVoid() {
        Library libc = new Library(C);
        // loadFunc looks up abs in the library's raw handle, and Function wraps the address with
        // the cdecl convention.
        Function abs = new Function(Function.loadFunc(libc.getHandle(), "abs"), Function.CDECL_CALLING_CONVENTION);
        Int32 i = new Int32();
        abs.invoke(i, new Int32(-7));
        assertEquals(7, i.getValue());
        Function.call(C, "getpid", i);
        // getpid takes no arguments and must match the JVM's own process id.
        assertEquals(ProcessHandle.current().pid(), i.getValue());
        Function srand = libc.getFunction("srand", null), rand = libc.getFunction("rand", null);
        Int32 a = new Int32(), b = new Int32();
        // Seeding with 7 twice must give the same first rand value, which checks void calls and
        // calls with no arguments.
        srand.invoke(null, new UInt32(7));
        rand.invoke(a);
        srand.invoke(null, new UInt32(7));
        rand.invoke(b);
        assertEquals(a.getValue(), b.getValue());
    }

    @Test
    public void errnoAfterCall() {
        LongInt r = new LongInt();
        // The out-of-range text makes strtol clamp to Long.MAX_VALUE and set errno, and call
        // returns that errno; a valid input returns 0.
        long errno = Function.call(C, "strtol", r, new Pointer(ExternalPointerTest.cString("99999999999999999999".getBytes())), new Pointer.Void(0), new Int32(10));
        assertEquals(34, errno);
        assertEquals(Long.MAX_VALUE, r.getValue());
        assertEquals(0, Function.call(C, "strtol", r, new Pointer(ExternalPointerTest.cString("-12".getBytes())), new Pointer.Void(0), new Int32(10)));
        assertEquals(-12, r.getValue());
    }

    @Test
    public void failures() {
        try {
            Function.call(C, "no_such_function_here", new Int32());
            fail();
        } catch (NoSuchFunctionException e) {
        }
        try {
            Function.call("libno_such_library_here.so", "abs", new Int32(), new Int32(1));
            fail();
        } catch (LibraryNotFoundException e) {
        }
        try {
            // Invoking address 0 must raise FunctionExecutionException.
            new Function(0, Function.CDECL_CALLING_CONVENTION).invoke(new Int32());
            fail();
        } catch (FunctionExecutionException e) {
        }
    }
}
