/*
 * Presents another Parameter as itself by forwarding length, buffer binding, reads, writes, push,
 * pop, debug text and toString to a replaceable delegate. The base constructor gets null and 0,
 * and the delegate supplies the real data.
 */
package com.jniwrapper;

/**
 * A base for parameter wrappers
 */
public abstract class DelegatingParameter extends Parameter {
    /**
     * The delegate; every forwarding call throws NullPointerException while it is null.
     */
    private Parameter valueObject;

    public DelegatingParameter(Parameter valueObject) {
        super(null, 0);
        this.valueObject = valueObject;
    }

    /**
     * Most methods reach the delegate through getValueObject(), so a subclass override of it
     * redirects them. setDataBuffer, getDataBuffer and getDataBufferOffset read the field directly
     * and ignore such an override.
     */
    public void acceptIOPerformer(IOPerformer ioPerformer, DataBuffer data,
                                  int offset, boolean resizeBuffer, boolean doNotClearBuffer) {

        getValueObject().acceptIOPerformer(ioPerformer, data, offset, resizeBuffer, doNotClearBuffer);
    }

    public void setDataBuffer(DataBuffer data, int offset, boolean directTransfer) {
        valueObject.setDataBuffer(data, offset, directTransfer);
    }

    public DataBuffer getDataBuffer() {
        return valueObject.getDataBuffer();
    }

    public int getDataBufferOffset()
    {
        return valueObject.getDataBufferOffset();
    }

    public Parameter getValueObject() {
        return valueObject;
    }

    /**
     * Later calls act on the new delegate only; nothing is carried over from the old one.
     */
    public void setValueObject(Parameter valueObject) {
        this.valueObject = valueObject;
    }

    public int getLength() {
        return getValueObject().getLength();
    }

    public void write(DataBuffer data, int offset, boolean resizeBuffer)
            throws MemoryAccessViolationException {
        
        getValueObject().write(data, offset, resizeBuffer);
    }

    public void read(DataBuffer data, int offset, boolean directCopy)
            throws MemoryAccessViolationException {

        getValueObject().read(data, offset, directCopy);
    }

    public void readValue(DataBuffer data, int offset, boolean directCopy)
            throws MemoryAccessViolationException {

        getValueObject().readValue(data, offset, directCopy);
    }

    public void writeValue(DataBuffer data, int offset, boolean resizeBuffer)
            throws MemoryAccessViolationException {
        
        getValueObject().writeValue(data, offset, resizeBuffer);
    }

    public void push(DataBuffer data, int offset, boolean resizeBuffer) throws MemoryAccessViolationException {
        getValueObject().push(data, offset, resizeBuffer);
    }

    public void pop(DataBuffer data, int offset, boolean resizeBuffer) throws MemoryAccessViolationException {
        getValueObject().pop(data, offset, resizeBuffer);
    }

    public String getDebugInfo() {
        return getValueObject().getDebugInfo();
    }

    public String toString() {
        return getValueObject().toString();
    }
}
