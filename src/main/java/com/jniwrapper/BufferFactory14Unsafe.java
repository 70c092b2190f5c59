/*
 * Keeps BufferFactory14's array buffers but turns every native memory buffer, plain or parameter,
 * allocated or external, into an UnsafeMemoryBuffer. Each one holds a NativeMemory for address and
 * size, and every access goes through sun.misc.Unsafe at that address plus the offset. The Unsafe
 * instance is fetched once by reflection while the class is initialized; if that fails, the class
 * cannot be initialized and is unusable. Each buffer is registered with NativeResourceCollector
 * when it is constructed.
 */
package com.jniwrapper;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Like BufferFactory14, but native memory is read and written through sun.misc.Unsafe.
 */
public class BufferFactory14Unsafe extends BufferFactory14 {
    private static final Unsafe unsafe;

    static {
        try {
            // theUnsafe is a private static field, hence setAccessible before reading it with a
            // null receiver.
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException("sun.misc.Unsafe is not available", e);
        }
    }

    public MemoryBuffer allocateMemoryBuffer(int length) {
        UnsafeMemoryBuffer result = new UnsafeMemoryBuffer();
        // The constructor has already registered memory; the block is then allocated through that
        // same object.
        result.memory.allocateMemory(length);
        return result;
    }

    public MemoryBuffer allocateParameterBuffer(int length) {
        // Parameter memory is the same kind of buffer as plain memory here.
        return allocateMemoryBuffer(length);
    }

    public MemoryBuffer createExternMemoryBuffer(long address, int length) {
        UnsafeMemoryBuffer result = new UnsafeMemoryBuffer();
        // No memory is allocated; the NativeMemory is just given the external address and length.
        result.memory.setReferencedArea(address, length);
        return result;
    }

    public MemoryBuffer createExternPrarameterBuffer(long address, int length) {
        return createExternMemoryBuffer(address, length);
    }

    private static class UnsafeMemoryBuffer extends AbstractBuffer implements MemoryBuffer {
        private final NativeMemory memory = new NativeMemory();

        UnsafeMemoryBuffer() {
            NativeResourceCollector.getInstance().addNativeResource(this, memory);
        }

        /**
         * Offsets are not checked against getLength, so callers must keep offset plus size within
         * the area.
         */
        private long at(int offset) {
            return memory.getAddress() + offset;
        }

        public long getHandle() {
            return memory.getAddress();
        }

        public int getLength() {
            return memory.getSize();
        }

        public void resize(int length) {
            memory.resize(length);
        }

        public void setupReallocation(long pointer, int length) {
            memory.setReallocatedArea(pointer, length);
        }

        public void writeByte(int offset, byte value) {
            unsafe.putByte(at(offset), value);
        }

        public byte readByte(int offset) {
            return unsafe.getByte(at(offset));
        }

        public void writeShort(int offset, short value) {
            unsafe.putShort(at(offset), value);
        }

        public short readShort(int offset) {
            return unsafe.getShort(at(offset));
        }

        public void writeInt(int offset, int value) {
            unsafe.putInt(at(offset), value);
        }

        public int readInt(int offset) {
            return unsafe.getInt(at(offset));
        }

        public void writeLong(int offset, long value) {
            unsafe.putLong(at(offset), value);
        }

        public long readLong(int offset) {
            return unsafe.getLong(at(offset));
        }

        public void writePointer(int offset, long value) {
            // putAddress writes the JVM's own address width, not PlatformContext.getPointerLength.
            unsafe.putAddress(at(offset), value);
        }

        public long readPointer(int offset) {
            return unsafe.getAddress(at(offset));
        }

        public void writeByteArray(int targetPos, byte[] srcBytes, int offset, int length) {
            // A null base makes the target an absolute address, and ARRAY_BYTE_BASE_OFFSET +
            // offset points at srcBytes[offset]. Neither span is bounds-checked.
            unsafe.copyMemory(srcBytes, Unsafe.ARRAY_BYTE_BASE_OFFSET + offset, null, at(targetPos), length);
        }

        public void readByteArray(int srcPos, byte[] arr, int offset, int length) {
            unsafe.copyMemory(null, at(srcPos), arr, Unsafe.ARRAY_BYTE_BASE_OFFSET + offset, length);
        }
    }
}
