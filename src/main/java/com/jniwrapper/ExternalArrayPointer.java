/*
 * Reads the array behind a pointer lazily. read() takes only the pointer value and keeps its
 * directCopy flag. The elements are fetched on the first getReferencedObject() or on an explicit
 * readArray(). Until then write() sends back only the pointer, not stale array contents.
 */
package com.jniwrapper;

/**
 * Use this class to dereference a pointer to an array.
 */
public class ExternalArrayPointer extends Pointer {
    /**
     * directCopy value from the last read(), reused when the elements are fetched later.
     */
    private boolean readFlag = false;
    /**
     * Cleared by read(); set again once the elements are fetched or the pointer is found null.
     */
    private boolean arrayLoaded = true;

    public ExternalArrayPointer(ArrayParameter array) {
        this(array, false);
    }

    public ExternalArrayPointer(ArrayParameter array, boolean isLibraryManaged) {
        super((Parameter) array, isLibraryManaged);
    }

    public void read(DataBuffer data, int offset, boolean directCopy) throws MemoryAccessViolationException{
        arrayLoaded = false;
        super.read(data, offset, directCopy);
        readFlag = directCopy;
    }

    public void write(DataBuffer data, int offset, boolean resizeBuffer)
            throws MemoryAccessViolationException {

        if(arrayLoaded) super.write(data, offset, resizeBuffer);
        else writePointer(data, offset);
    }

    public void readReferencedObject(boolean directTransfer) {
        // the array is read on demand in getReferencedObject()
    }

    public Parameter getReferencedObject() {
        if(isNull()) {
            arrayLoaded = true;
        } else if (!arrayLoaded) {
            readArray(getArrayParameter().getElementCount());
        }
        return super.getReferencedObject();
    }

    /**
     * Ignores maxSize and registers the handle with size 0; readArray sets the real size once the
     * count is known.
     */
    public void setExternalSource(long handle, int maxSize) {
        super.setExternalSource(handle, 0);
    }

    /**
     * Resizes the array to elementCount and reads that many elements from the handle; a count of
     * zero or less only resizes. A zero handle with a positive count throws IllegalStateException.
     */
    public void readArray(int elementCount) {
        long handle = getPointerHandle();
        if(handle != 0 || elementCount <= 0) {
            ArrayParameter array = getArrayParameter();
            array.forceElementCount(elementCount);
            if(elementCount > 0) {
                super.setExternalSource(handle, ((Parameter) array).getLength());
                super.readReferencedObject(readFlag);
            }
            arrayLoaded = true;
        } else {
            throw new IllegalStateException("No block to read");
        }
    }

    /**
     * Uses the superclass getter because this class's override would call readArray and recurse.
     */
    private ArrayParameter getArrayParameter() {
        return (ArrayParameter)super.getReferencedObject();
    }
}
