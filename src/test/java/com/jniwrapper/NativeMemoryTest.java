/*
 * Tests native memory buffers. One test is a round trip in which Java writes and resizes a buffer
 * and libc fills and measures it. Another writes and reads every width through NativeMemoryBuffer
 * and ParameterBufferImpl, and through external views of the same address. The rest cover
 * NativeMemory's allocation rules, the release of a native resource after its owner is collected,
 * and which DataBufferFactory system properties select, checked in child JVMs that run Child.main.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class NativeMemoryTest {
    /** Java writes, resize keeps it, C fills and measures, Java reads back. */
    static String roundTrip() {
        // Traced: abc and a terminator fill 4 bytes, which resize grows to 64 while keeping them.
        // memset writes 40 'x' from offset 3 over the terminator, and offset 43 gets a zero.
        // strlen is then 3 + 40 = 43, and the first five bytes read abcxx.
        MemoryBuffer b = DataBufferFactory.getInstance().allocateMemoryBuffer(4);
        b.writeByteArray(0, new byte[]{'a', 'b', 'c', 0});
        b.resize(64);
        Function.call("libc.so.6", "memset", null,
                new Parameter[]{new Pointer.Void(b.getHandle() + 3), new Int32('x'), new LongInt(40)});
        b.writeByte(43, (byte) 0);
        LongInt n = new LongInt();
        Function.call("libc.so.6", "strlen", n, new Parameter[]{new Pointer.Void(b.getHandle())});
        return n.getValue() + " " + new String(b.readByteArray(0, 5));
    }

    public static class Child {
        public static void main(String[] args) {
            // Prints the factory's simple class name before the round trip result; the parent
            // compares this whole line.
            System.out.println(DataBufferFactory.getInstance().getClass().getSimpleName() + " " + roundTrip());
        }
    }

    @Test
    public void memoryBufferRoundTripThroughLibc() {
        assertEquals("43 abcxx", roundTrip());
    }

    @Test
    public void everyWidthArraysResizeAndExternalMemory() {
        // The same checks run for both buffer kinds, each starting at 8 bytes and growing to 64
        // with the first long kept.
        for (MemoryBuffer b : new MemoryBuffer[]{NativeMemoryBuffer.allocate(8), ParameterBufferImpl.allocate(8)}) {
            b.writeLong(0, 0x1122334455667788L);
            b.resize(64);
            assertEquals(64, b.getLength());
            b.writeByte(8, (byte) -2);
            b.writeShort(10, (short) -3);
            b.writeInt(12, -4);
            b.writeLong(16, Long.MIN_VALUE + 5);
            b.writePointer(24, 0x7fffabcd1234L);
            b.writeCallbackReference(32, 0x7fff00001234L);
            // Offset 1 and count 3 write 2, 3, 4 at bytes 40..42, and 9 goes to 43, so reading 4
            // bytes at 40 gives 2, 3, 4, 9.
            b.writeByteArray(40, new byte[]{1, 2, 3, 4, 5}, 1, 3);
            b.writeByteArray(43, new byte[]{9});
            // Each external view of the same 64 bytes must see b's writes, and its own writes must
            // show in b; resizing a view throws.
            for (MemoryBuffer e : new MemoryBuffer[]{NativeMemoryBuffer.createExternMemorySource(b.getHandle(), 64),
                    ParameterBufferImpl.createExternMemorySource(b.getHandle(), 64)}) {
                assertEquals(0x1122334455667788L, e.readLong(0));
                assertEquals(-2, e.readByte(8));
                assertEquals(-3, e.readShort(10));
                assertEquals(-4, e.readInt(12));
                assertEquals(Long.MIN_VALUE + 5, e.readLong(16));
                assertEquals(0x7fffabcd1234L, e.readPointer(24));
                assertEquals(0x7fff00001234L, e.readCallbackReference(32));
                assertArrayEquals(new byte[]{2, 3, 4, 9}, e.readByteArray(40, 4));
                byte[] dst = new byte[4];
                // Bytes 41..42, holding 3 and 4, go into dst at index 1, leaving both ends 0.
                e.readByteArray(41, dst, 1, 2);
                assertArrayEquals(new byte[]{0, 3, 4, 0}, dst);
                e.writeInt(48, 77);
                assertEquals(77, b.readInt(48));
                assertThrows(IllegalStateException.class, () -> e.resize(128));
            }
        }
    }

    @Test
    public void nativeMemoryRules() {
        NativeMemory m = new NativeMemory();
        // Resizing before allocating, or allocating twice, throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> m.resize(8));
        m.allocateMemory(8);
        assertThrows(IllegalStateException.class, () -> m.allocateMemory(8));
        m.setReferencedArea(m.getAddress(), 99);
        // After setReferencedArea asks for 99 bytes at the same address, the size is still 8.
        assertEquals(8, m.getSize());
        m.resize(16);
        assertEquals(16, m.getSize());
        m.release();
        // release sets the address to 0, and reading address 0 throws
        // MemoryAccessViolationException.
        assertEquals(0, m.getAddress());
        assertThrows(MemoryAccessViolationException.class, () -> MemoryManager13.readInt32(0, 0));
        // An external view at address 0 has length 0, and any write to it faults.
        MemoryBuffer none = NativeMemoryBuffer.createExternMemorySource(0, 16);
        assertEquals(0, none.getLength());
        assertThrows(MemoryAccessViolationException.class, () -> none.writeLong(0, 1));
    }

    @Test
    public void resourceReleasedAfterOwnerCollected() throws Exception {
        CountDownLatch released = new CountDownLatch(1);
        // The owner new Object() is unreachable at once, so a GC should run the release action;
        // this waits up to 100 rounds of 100 ms.
        NativeResourceCollector.getInstance().addNativeResource(new Object(), released::countDown);
        for (int i = 0; i < 100 && !released.await(100, TimeUnit.MILLISECONDS); i++) System.gc();
        assertEquals(0, released.getCount());
    }

    @Test
    public void factoryChosenByProperties() throws Exception {
        // The runs use no property, safemem, useunsafe, and both together; with both set, safemem
        // decides.
        assertEquals("BufferFactory14 43 abcxx", child());
        assertEquals("BufferFactory13 43 abcxx", child("-Dcom.jniwrapper.safemem"));
        assertEquals("BufferFactory14Unsafe 43 abcxx", child("-Dcom.jniwrapper.useunsafe"));
        assertEquals("BufferFactory13 43 abcxx", child("-Dcom.jniwrapper.useunsafe", "-Dcom.jniwrapper.safemem"));
    }

    static String child(String... properties) throws Exception {
        // The child runs on the same Java and class path, with java.lang opened to unnamed
        // modules.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(properties));
        cmd.add(Child.class.getName());
        // The child's stderr goes to this console. stdout is read to the end before waitFor, and
        // on a nonzero exit the output becomes the failure message.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(out, 0, p.exitValue());
        return out;
    }
}
