/*
 * Array and parameter buffers are ByteBuffers in the JVM's native byte order, wrapping the
 * caller's array so that writes land in it. Plain native memory comes from NativeMemoryBuffer,
 * while parameter memory, allocated or external, comes from ParameterBufferImpl.
 */
package com.jniwrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The default factory: arrays through java.nio in native order, native memory as NativeMemoryBuffer
 * and ParameterBufferImpl.
 */
public class BufferFactory14 extends DataBufferFactory {
    public DataBuffer createArrayBuffer(byte[] content) {
        return new BufferBackedParameter(ByteBuffer.wrap(content).order(ByteOrder.nativeOrder()));
    }

    public DataBuffer createParameterBuffer(byte[] content) {
        // Parameter byte arrays get exactly the same kind of buffer as arrays.
        return createArrayBuffer(content);
    }

    public MemoryBuffer allocateMemoryBuffer(int length) {
        return NativeMemoryBuffer.allocate(length);
    }

    public MemoryBuffer allocateParameterBuffer(int length) {
        return ParameterBufferImpl.allocate(length);
    }

    public MemoryBuffer createExternMemoryBuffer(long address, int length) {
        return NativeMemoryBuffer.createExternMemorySource(address, length);
    }

    public MemoryBuffer createExternPrarameterBuffer(long address, int length) {
        return ParameterBufferImpl.createExternMemorySource(address, length);
    }
}
