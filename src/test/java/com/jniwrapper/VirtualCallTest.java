/*
 * Calls a C function through a hand-built virtual table with Function.invokeVirtualFunc. object()
 * fills a 16-byte table with two slots and stores the table's address in the first word of an
 * 8-byte object, so the object looks like a C++ instance. Slot 1 holds libc's abs, which turns the
 * argument in the data array into a result written at a later offset. The failure checks cover a
 * null object, an empty slot and a changed layout array.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class VirtualCallTest {
    static final int[] LAYOUT = {1, 1, 4, 0, 1, 4};
    static final byte CC = Function.CDECL_CALLING_CONVENTION;

    /**
     * JUnit creates a new instance for each test method, so every test gets its own table and
     * object buffers.
     */
    MemoryBuffer table = DataBufferFactory.getInstance().allocateMemoryBuffer(16);
    MemoryBuffer object = DataBufferFactory.getInstance().allocateMemoryBuffer(8);

    long object(long slot0, long slot1) {
        table.writePointer(0, slot0);
        table.writePointer(8, slot1);
        object.writePointer(0, table.getHandle());
        return object.getHandle();
    }

    static long abs() {
        // Gets abs's raw address from libc to store as a table slot.
        return Function.loadFunc(new Library("libc.so.6").getHandle(), "abs");
    }

    @Test
    public void callsTableSlot() {
        ByteBuffer data = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder()).putInt(0, -42);
        // Calls slot 1 with the argument at offset 0; abs(-42) comes back at offset 8.
        Function.invokeVirtualFunc(object(0, abs()), 1, CC, data.array(), 0, 4, LAYOUT, 8);
        assertEquals(42, data.getInt(8));
        // Keeps both buffers reachable until the native call has finished with their addresses.
        Reference.reachabilityFence(this);
    }

    @Test
    public void offsetsAndFailures() {
        long obj = object(0, abs());
        ByteBuffer data = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder()).putInt(4, -9);
        // Moving the argument to 4 and the result to 12 shows both offsets are honored: abs(-9)
        // gives 9.
        Function.invokeVirtualFunc(obj, 1, CC, data.array(), 4, 4, LAYOUT, 12);
        assertEquals(9, data.getInt(12));
        try {
            Function.invokeVirtualFunc(0, 1, CC, data.array(), 0, 4, LAYOUT, 8);
            fail();
        } catch (MemoryAccessViolationException e) {
        }
        try {
            // Slot 0 was filled with 0, so calling it must raise FunctionExecutionException.
            Function.invokeVirtualFunc(obj, 0, CC, data.array(), 0, 4, LAYOUT, 8);
            fail();
        } catch (FunctionExecutionException e) {
        }
        try {
            // A layout array that differs from LAYOUT in one entry must also fail with
            // FunctionExecutionException.
            Function.invokeVirtualFunc(obj, 1, CC, data.array(), 0, 4, new int[]{1, 1, 4, 0, 9, 4}, 8);
            fail();
        } catch (FunctionExecutionException e) {
        }
        Reference.reachabilityFence(this);
    }
}
