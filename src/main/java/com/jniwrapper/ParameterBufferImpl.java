/*
 * Wraps a NativeMemory block as a MemoryBuffer parameter. The allocate factory reserves a fresh
 * block and createExternMemorySource points at an existing address. Every path that sets or
 * changes the address or size calls refreshBuffer, so the byte view never points at a stale area.
 */
package com.jniwrapper;

import java.nio.ByteOrder;

public class ParameterBufferImpl extends BufferBackedParameter implements MemoryBuffer {

	private NativeMemory buffer = new NativeMemory();


	private ParameterBufferImpl() {
		// Ties the native block to this object's lifetime through the collector.
		NativeResourceCollector.getInstance().addNativeResource(this, buffer);
	}


	public long getHandle() {
		return buffer.getAddress();
	}

    public int getLength() {
        return buffer.getSize();
    }

    public void resize(int size) {
		buffer.resize(size);
		refreshBuffer();
    }

	public void setupReallocation(long address, int size) {
		buffer.setReallocatedArea(address, size);
		refreshBuffer();
	}

	public static MemoryBuffer allocate(int size) {
		ParameterBufferImpl instance = new ParameterBufferImpl();
		instance.buffer.allocateMemory(size);
		instance.refreshBuffer();
		return instance;
	}

	private void refreshBuffer() {
		// The view uses native byte order so multi-byte values read the same as native code sees
		// them.
		setBuffer(MemoryManager.createBuffer(buffer.getAddress(), buffer.getSize()).order(ByteOrder.nativeOrder()));
	}

	public static MemoryBuffer createExternMemorySource(long address, int size) {
		ParameterBufferImpl instance = new ParameterBufferImpl();
		instance.buffer.setReferencedArea(address, size);
		instance.refreshBuffer();
		return instance;
	}
}
