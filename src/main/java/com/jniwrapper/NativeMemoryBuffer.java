package com.jniwrapper;

/**
 * A concrete realization of the MemoryBuffer interface that
 * is backed by native memory.
 */
public class NativeMemoryBuffer implements MemoryBuffer {
    private NativeMemory memory;

    /**
     * Every instance registers its NativeMemory with the NativeResourceCollector, so instances are
     * created only through allocate and createExternMemorySource.
     */
    private NativeMemoryBuffer() {
        memory = new NativeMemory();
        NativeResourceCollector.getInstance().addNativeResource(this, memory);
    }

    /**
     * Returns handle to the native memory buffer
     *
     * @return handle to the native memory buffer
     */
    public long getHandle() {
        // Zero while no area is held.
        return memory.getAddress();
    }

    /**
     * Returns the length of the memory buffer
     *
     * @return the length of the memory buffer
     */
    public int getLength() {
        return memory.getSize();
    }

    /**
     * Reallocates the native memory to the specified size.
     *
     * @param length new size of the buffer
     */
    public void resize(int length) {
        // Throws IllegalStateException if nothing is allocated or the area is external. The
        // address may change, so a handle taken before this call must not be reused.
        memory.resize(length);
    }

    /**
     * Prepares memory buffer by the given memory address of the
     * pre-allocated pointer
     *
     * @param pointer
     * @param length
     */
    public void setupReallocation(long pointer, int length) {
        // Replaces the address and size without freeing the area held before, and marks the new
        // area as owned, so release frees it and resize is allowed.
        memory.setReallocatedArea(pointer, length);
    }

    /**
     * Allocates memory buffer of the given size and returns it.
     *
     * @param bytesLength
     * @return initialized binary data buffer of the given size
     */
    public static MemoryBuffer allocate(int bytesLength) {
        // The memory is owned by this buffer and is freed when the buffer is released.
        NativeMemoryBuffer result = new NativeMemoryBuffer();
        result.memory.allocateMemory(bytesLength);
        return result;
    }

    /**
     * The area is external, so it is never freed here and resize throws. A pointer of 0 leaves the
     * buffer empty: createExternMemorySource(0, 16) gives length 0.
     */
    public static MemoryBuffer createExternMemorySource(long pointer, int length) {
        NativeMemoryBuffer result = new NativeMemoryBuffer();
        result.memory.setReferencedArea(pointer, length);
        return result;
    }

    /**
     * Writes a single byte value to the specified location in a memory buffer
     *
     * @param offset slot index to write to
     * @param value  value to write
     */
    public void writeByte(int offset, byte value) {
        // Every accessor reads the current address on each call, so it keeps working after resize
        // moves the area.
        MemoryManager13.writeByte(memory.getAddress(), offset, value);
    }

    /**
     * Reads a single byte value from the specified location
     *
     * @param offset slot index to read
     * @return byte value read
     */
    public byte readByte(int offset) {
        return MemoryManager13.readByte(memory.getAddress(), offset);
    }

    /**
     * Writes a single short value to the specified location
     *
     * @param offset slot index to write to
     * @param value  value to write
     */
    public void writeShort(int offset, short value) {
        MemoryManager13.writeInt16(memory.getAddress(), offset, value);
    }

    /**
     * Reads a single short value from the specified location
     *
     * @param offset slot index to read
     * @return short value read
     */
    public short readShort(int offset) {
        return MemoryManager13.readInt16(memory.getAddress(), offset);
    }

    /**
     * Writes a single int value to the specified location
     *
     * @param offset slot index to write to
     * @param value  value to write
     */
    public void writeInt(int offset, int value) {
        MemoryManager13.writeInt32(memory.getAddress(), offset, value);
    }

    /**
     * Reads a single int value from the specified location
     *
     * @param offset slot index to read
     * @return int value read
     */
    public int readInt(int offset) {
        return MemoryManager13.readInt32(memory.getAddress(), offset);
    }

    /**
     * Writes a single long value to the specified location
     *
     * @param offset slot index to write to
     * @param value  value to write
     */
    public void writeLong(int offset, long value) {
        MemoryManager13.writeInt64(memory.getAddress(), offset, value);
    }

    /**
     * Reads a single long value from the specified location
     *
     * @param offset slot index to read
     * @return long value read
     */
    public long readLong(int offset) {
        return MemoryManager13.readInt64(memory.getAddress(), offset);
    }

    /**
     * Writes a single pointer value to the specified location
     *
     * @param offset slot index to write to
     * @param value  value to write
     */

    public void writePointer(int offset, long value) {
        MemoryManager13.writePointer(memory.getAddress(), offset, value);
    }

    /**
     * Reads a single pointer value from the specified location
     *
     * @param offset slot index to read
     * @return pointer read
     */

    public long readPointer(int offset) {
        return MemoryManager13.readPointer(memory.getAddress(), offset);
    }

    /**
     * Writes Callback reference
     *
     * @param offset
     * @param classReference
     */
    public void writeCallbackReference(int offset, long classReference) {
        MemoryManager13.writeCallbackReference(memory.getAddress(), offset, classReference);
    }

    /**
     * Reads Callback reference
     *
     * @param offset
     * @return Callback reference
     */
    public long readCallbackReference(int offset) {
        return MemoryManager13.readCallbackReference(memory.getAddress(), offset);
    }

    /**
     * Writes array of bytes to the specified position.
     *
     * @param targetPos - position in the current buffer to start
     *                  writing to
     * @param srcBytes  - source bytes
     * @param offset    offset in the source array to start
     * @param length    number of bytes to write
     */
    public void writeByteArray(int targetPos, byte[] srcBytes, int offset, int length) {
        MemoryManager13.writeByteArray(memory.getAddress(), targetPos, srcBytes, offset, length);
    }

    /**
     * Reads specified number of bytes from the memory buffer to the given array.
     *
     * @param srcPos - first byte to read
     * @param arr    - buffer of binary data
     * @param offset - first position in arr to write to
     * @param length - number of bytes to read
     */
    public void readByteArray(int srcPos, byte[] arr, int offset, int length) {
        MemoryManager13.readByteArray(memory.getAddress(), srcPos, arr, offset, length);
    }

    /**
     * Convenience function, same as writeByteArray(pos, arr, 0, arr.length)
     *
     * @param pos - position at which to write an array
     * @param arr - array to write
     */
    public void writeByteArray(int pos, byte[] arr) {
        // A null array throws NullPointerException.
        writeByteArray(pos, arr, 0, arr.length);
    }

    /**
     * Reads specified number of bytes from the memory buffer.
     *
     * @param offset - first byte to read
     * @param length - number of bytes to read
     * @return buffer of binary data
     */
    public byte[] readByteArray(int offset, int length) {
        // A negative length throws NegativeArraySizeException before any read.
        byte[] result = new byte[length];
        readByteArray(offset, result, 0, length);
        return result;
    }
}
