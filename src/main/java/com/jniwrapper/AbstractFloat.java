package com.jniwrapper;

/**
 * Base of the floating types: the value is kept as the C type's bytes, converted by the subclass.
 */
public abstract class AbstractFloat extends Parameter implements FloatParameter {
    private final int length;

    /**
     * The storage is a fresh zeroed array of the type's length. convertToBytes runs here, before
     * the subclass's own fields are set, so it must not rely on them.
     */
    protected AbstractFloat(double value, int length) {
        super(DataBufferFactory.getInstance().createParameterBuffer(new byte[length]), 0);
        this.length = length;
        setValue(value);
    }

    public int getLength() {
        return length;
    }

    public double getValue() {
        return convertToDouble(getDataBuffer().readByteArray(getDataBufferOffset(), length));
    }

    /**
     * convertToBytes must return exactly length bytes, because getValue reads back just that many.
     */
    public void setValue(double value) {
        getDataBuffer().writeByteArray(getDataBufferOffset(), convertToBytes(value));
    }

    public abstract double convertToDouble(byte[] bytes);

    public abstract byte[] convertToBytes(double val);

    public long getTypeFlags() {
        // Flag 0x20 marks a floating value.
        return super.getTypeFlags() | 0x20L;
    }

    public String toString() {
        return String.valueOf(getValue());
    }
}
