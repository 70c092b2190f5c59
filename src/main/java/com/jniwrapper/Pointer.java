package com.jniwrapper;

/**
 * A pointer to a parameter. Pushed before a call, it puts its referenced object in native memory
 * and passes that address; popped after it, it reads the address and the object back. The memory
 * is allocated here unless it is external (given by C) or the callee manages it.
 */
public class Pointer extends Parameter implements PointerParameter {
    /**
     * Read once, when the class loads.
     */
    public static final int POINTER_LENGTH = PlatformContext.getPointerLength();

    private Parameter referencedObject;
    private final boolean libraryManaged;
    /**
     * The memory at the pointer's address: allocated here, or external.
     */
    private MemoryBuffer memory;
    private boolean external;

    public Pointer(Parameter referencedObject) {
        this(referencedObject, false);
    }

    public Pointer(Parameter referencedObject, boolean isLibraryManaged) {
        // The address lives in a pointer-sized buffer of its own at offset 0.
        super(new PointerBuffer(), 0);
        this.referencedObject = referencedObject;
        this.libraryManaged = isLibraryManaged;
    }

    public int getLength() {
        return POINTER_LENGTH;
    }

    public Parameter getReferencedObject() {
        return referencedObject;
    }

    public long getPointerHandle() {
        // Read from the storage, so a structure holding this pointer sees the same address.
        return getDataBuffer().readPointer(getDataBufferOffset());
    }

    void setPointerHandle(long handle) {
        getDataBuffer().writePointer(getDataBufferOffset(), handle);
    }

    public boolean isNull() {
        return getPointerHandle() == 0;
    }

    /**
     * Points at memory that C gave; it is never freed here.
     */
    public void setExternalSource(long handle, int size) {
        memory = DataBufferFactory.getInstance().createExternMemoryBuffer(handle, size);
        external = true;
        setPointerHandle(handle);
    }

    /**
     * Passes this pointer's address to the other pointer, which reads its object from there.
     */
    public void castTo(Pointer pointer) {
        Parameter object = pointer.referencedObject;
        // The size is taken from the target's own referenced object, 0 when it has none.
        pointer.setExternalSource(getPointerHandle(), object == null ? 0 : object.getLength());
        pointer.readReferencedObject(false);
    }

    /**
     * Allocates or grows the memory for the referenced object, unless the memory is external or
     * the callee manages it.
     */
    void prepareMemory() {
        // Nothing is allocated for external or library-managed memory; such a pointer keeps the
        // address it has.
        if (referencedObject == null || external || libraryManaged) {
            return;
        }
        int length = referencedObject.getLength();
        if (memory == null) {
            memory = DataBufferFactory.getInstance().allocateMemoryBuffer(length);
        } else if (memory.getLength() < length) {
            memory.resize(length);
        }
        // Rewritten every time, so the address follows the memory even if resize gave a new
        // handle.
        setPointerHandle(memory.getHandle());
    }

    public void writePointer(DataBuffer data, int offset) {
        data.writePointer(offset, getPointerHandle());
    }

    public void write(DataBuffer data, int offset, boolean resizeBuffer) {
        // Memory first, so the object has somewhere to go, then the object, then its address.
        prepareMemory();
        writeReferencedObject(resizeBuffer);
        writePointer(data, offset);
    }

    public void read(DataBuffer data, int offset, boolean directCopy) {
        long handle = data.readPointer(offset);
        // A new address replaces the memory with an external view of it; the same address keeps
        // the memory allocated here.
        if (referencedObject != null && (memory == null || memory.getHandle() != handle)) {
            // Address 0 leaves no memory, and the object is then left as it was.
            external = handle != 0;
            memory = external ? DataBufferFactory.getInstance().createExternMemoryBuffer(handle, referencedObject.getLength()) : null;
        }
        setPointerHandle(handle);
        readReferencedObject(directCopy);
    }

    private void writeReferencedObject(boolean resizeBuffer) {
        // At a null address the object is not written.
        if (referencedObject != null && !isNull()) {
            referencedObject.write(memory, 0, resizeBuffer);
        }
    }

    public void readReferencedObject(boolean directTransfer) {
        if (referencedObject != null && !isNull()) {
            referencedObject.read(memory, 0, directTransfer);
        }
    }

    /**
     * After a callback (justInvoked) the object goes back to the memory the caller passed.
     */
    public void push(DataBuffer buffer, int offset, boolean justInvoked) {
        if (!justInvoked) {
            write(buffer, offset, false);
        } else {
            // The address stays as the caller passed it; only the object is written back.
            writeReferencedObject(false);
        }
    }

    /**
     * The address alone is the pointer's value.
     */
    public void writeValue(DataBuffer data, int offset, boolean resizeBuffer) {
        // Unlike write, this neither allocates nor writes the object, so a copied value carries
        // only the address.
        writePointer(data, offset);
    }

    public void readValue(DataBuffer data, int offset, boolean directCopy) {
        setPointerHandle(data.readPointer(offset));
    }

    /**
     * The copy points nowhere until pushed, at a copy of the referenced object.
     */
    public Object clone() {
        Pointer result = (Pointer) super.clone();
        if (referencedObject != null) {
            result.referencedObject = (Parameter) referencedObject.clone();
            result.memory = null;
            result.external = false;
            // Parameter.clone gave the copy storage of its own, so zeroing its address leaves this
            // pointer's untouched.
            result.setPointerHandle(0);
        }
        return result;
    }

    public String toString() {
        return "0x" + Long.toHexString(getPointerHandle()) + (referencedObject == null ? "" : " -> " + referencedObject);
    }

    /**
     * A pointer passed to be filled: before a call only the address is passed.
     */
    public static class OutOnly extends Pointer {
        public OutOnly(Parameter referencedObject) {
            super(referencedObject);
        }

        public OutOnly(Parameter referencedObject, boolean isLibraryManaged) {
            super(referencedObject, isLibraryManaged);
        }

        /**
         * Before the call the memory is prepared and its address passed, but the object is not
         * written there.
         */
        public void push(DataBuffer buffer, int offset, boolean justInvoked) {
            if (justInvoked) {
                super.push(buffer, offset, true);
            } else {
                prepareMemory();
                writePointer(buffer, offset);
            }
        }
    }

    /**
     * A bare address.
     */
    public static class Void extends Pointer {
        /**
         * With no referenced object, push and pop move only the address.
         */
        public Void() {
            super(null);
        }

        public Void(long value) {
            this();
            setValue(value);
        }

        public long getValue() {
            return getPointerHandle();
        }

        public void setValue(long value) {
            setPointerHandle(value);
        }
    }
}
