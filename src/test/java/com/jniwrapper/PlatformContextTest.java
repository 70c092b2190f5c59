/*
 * Pins down the machine facts PlatformContext reports, with values that expect a 64-bit C ABI with
 * 4-byte wchar_t and cdecl as the default. Also checks its length rounding, its conversions
 * between Java doubles and C floating-point bytes, and its native strlen and wcslen on memory from
 * DataBufferFactory.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class PlatformContextTest {
    @Test
    public void factsMatchMachine() {
        assertEquals(8, PlatformContext.getPointerLength());
        assertEquals(4, PlatformContext.getIntLength());
        assertEquals(8, PlatformContext.getLongLength());
        assertEquals(2, PlatformContext.getShortLength());
        assertEquals(4, PlatformContext.getFloatLength());
        assertEquals(8, PlatformContext.getDoubleLength());
        assertEquals(4, PlatformContext.getWideCharLength());
        // Byte order is compared with the JVM's native order rather than a fixed value, so the
        // test holds on either endianness.
        assertEquals(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN, PlatformContext.isLittleEndian());
        assertEquals(8, PlatformContext.getParameterAlignment());
        assertEquals(Function.CDECL_CALLING_CONVENTION, PlatformContext.getDefaultCallingConvention());
        assertTrue(PlatformContext.isUnicode());
    }

    @Test
    public void alignedParameterLength() {
        // Lengths round up to the next multiple of the 8-byte parameter alignment: 1 becomes 8, 8
        // stays 8, 9 becomes 16, and 0 stays 0.
        assertEquals(0, PlatformContext.getAlignedParameterLength(0));
        assertEquals(8, PlatformContext.getAlignedParameterLength(1));
        assertEquals(8, PlatformContext.getAlignedParameterLength(8));
        assertEquals(16, PlatformContext.getAlignedParameterLength(9));
        assertEquals(8, PlatformContext.getAlignedPointerLength());
    }

    @Test
    public void converters() {
        ByteOrder o = ByteOrder.nativeOrder();
        byte[] f = PlatformContext.convertDoubleToCFloat(1.5);
        // The C float bytes must equal the float's IEEE bits written in native order.
        assertArrayEquals(ByteBuffer.allocate(4).order(o).putInt(Float.floatToIntBits(1.5f)).array(), f);
        assertEquals(1.5, PlatformContext.convertCFloatToDouble(f), 0);
        // A double going through a C float loses precision, so the round trip returns 0.1f widened
        // to double, not 0.1.
        assertEquals((double) 0.1f, PlatformContext.convertCFloatToDouble(PlatformContext.convertDoubleToCFloat(0.1)), 0);
        byte[] d = PlatformContext.convertDoubleToCDouble(-1e300);
        assertArrayEquals(ByteBuffer.allocate(8).order(o).putLong(Double.doubleToLongBits(-1e300)).array(), d);
        assertEquals(-1e300, PlatformContext.convertCDoubleToDouble(d), 0);
        byte[] ld = PlatformContext.convertDoubleToCLongDouble(1.0 / 3);
        // Long double width is platform-defined, so only the length is checked against
        // getLongDoubleLength, plus an exact round trip.
        assertEquals(PlatformContext.getLongDoubleLength(), ld.length);
        assertEquals(1.0 / 3, PlatformContext.convertCLongDoubleToDouble(ld), 0);
        try {
            // A 4-byte array cannot hold a C double and must be rejected with
            // IllegalArgumentException.
            PlatformContext.convertCDoubleToDouble(new byte[4]);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void nativeStringLengths() {
        MemoryBuffer m = DataBufferFactory.getInstance().allocateMemoryBuffer(16);
        m.writeByteArray(0, "abc\0".getBytes());
        assertEquals(3, PlatformContext.strlen(m.getHandle()));
        // Each wide char takes 4 bytes, matching getWideCharLength, so 'x', 'y' and a terminating
        // 0 fill offsets 0, 4 and 8.
        m.writeInt(0, 'x');
        m.writeInt(4, 'y');
        m.writeInt(8, 0);
        assertEquals(2, PlatformContext.wcslen(m.getHandle()));
        // Keeps m reachable until here, so the buffer cannot be collected while only its raw
        // handle is in use.
        Reference.reachabilityFence(m);
        try {
            // Reading through address 0 must surface as MemoryAccessViolationException rather than
            // crash the JVM.
            PlatformContext.strlen(0);
            fail();
        } catch (MemoryAccessViolationException e) {
        }
        try {
            PlatformContext.wcslen(0);
            fail();
        } catch (MemoryAccessViolationException e) {
        }
    }
}
