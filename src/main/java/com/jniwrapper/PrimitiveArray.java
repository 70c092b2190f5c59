/*
 * Represents a run of same-class parameters laid end to end in one buffer. A throwaway prototype
 * gives the element length and alignment, then forceElementCount creates the elements and binds
 * each to its slice. When the array is moved into another buffer, as a structure does with its
 * members, the elements are rebound to follow it.
 */
package com.jniwrapper;

/**
 * An array of values of one parameter class, laid out one after another. Elements are made by
 * the class's no-argument constructor and share the array's storage.
 */
public class PrimitiveArray extends Parameter implements ArrayParameter {
    private final Class elementClass;
    private final int elementLength;
    private final int elementAlignment;
    private Parameter[] elements = new Parameter[0];

    public PrimitiveArray(Class elementClass, int count) {
        this.elementClass = elementClass;
        Parameter prototype = newElement();
        elementLength = prototype.getLength();
        elementAlignment = prototype.getAlignmentRequirement();
        forceElementCount(count);
    }

    private Parameter newElement() {
        try {
            return (Parameter) elementClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create an element of " + elementClass.getName());
        }
    }

    /**
     * Resizes the array into new storage; the leading elements keep their values, new ones are
     * zero.
     */
    public void forceElementCount(int elementCount) {
        Parameter[] resized = new Parameter[elementCount];
        // Elements up to the smaller count are kept as objects; growing from 2 to 5 adds new
        // elements at indices 2 to 4, and shrinking drops the tail.
        System.arraycopy(elements, 0, resized, 0, Math.min(elements.length, elementCount));
        for (int i = elements.length; i < elementCount; i++) {
            resized[i] = newElement();
        }
        elements = resized;
        // Sized from the new element array, e.g. 5 elements of 4 bytes give 20 bytes; kept
        // elements copy their values from their old storage in bindElements.
        super.setDataBuffer(DataBufferFactory.getInstance().createParameterBuffer(new byte[getLength()]), 0, false);
        bindElements(true);
    }

    private void bindElements(boolean copyValues) {
        for (int i = 0; i < elements.length; i++) {
            elements[i].setDataBuffer(getDataBuffer(), getDataBufferOffset() + i * elementLength, copyValues);
        }
    }

    public Parameter getElement(int index) {
        return elements[index];
    }

    public int getElementCount() {
        return elements.length;
    }

    public Parameter[] toParameterArray() {
        return elements;
    }

    public Class getEntryClass() {
        return elementClass;
    }

    public int getLength() {
        return elements.length * elementLength;
    }

    public int getAlignmentRequirement() {
        return elementAlignment;
    }

    public void setDataBuffer(DataBuffer dataBuffer, int offset, boolean copyValue) {
        super.setDataBuffer(dataBuffer, offset, copyValue);
        // Elements are only repointed; when copyValue is set, the array's own write has already
        // carried their bytes.
        bindElements(false);
    }

    public Object clone() {
        PrimitiveArray result = (PrimitiveArray) super.clone();
        result.elements = new Parameter[elements.length];
        for (int i = 0; i < elements.length; i++) {
            result.elements[i] = newElement();
        }
        // Parameter.clone already copied the bytes into new storage; fresh elements are bound to
        // it without copying, so they see those values.
        result.bindElements(false);
        return result;
    }
}
