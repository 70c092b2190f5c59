/*
 * Models a C double whose byte size comes from the platform, converting values to and from native
 * bytes through PlatformContext.
 */
package com.jniwrapper;

public class DoubleFloat extends AbstractFloat {
    public static final int DOUBLE_LENGTH = PlatformContext.getDoubleLength();

    public DoubleFloat() {
        this(0d);
    }

    public DoubleFloat(FloatParameter floatParameter) {
        this(floatParameter.getValue());
    }

    public DoubleFloat(double val) {
        super(val, DOUBLE_LENGTH);
    }

    public DoubleFloat(DoubleFloat another) {
        this(another.getValue());
    }

    /**
     * Clones through the copy constructor, so the clone is a new parameter holding the same value.
     */
    public Object clone()
    {
        return new DoubleFloat(this);
    }

    public double convertToDouble(byte[] bytes) {
        return PlatformContext.convertCDoubleToDouble(bytes);
    }

    public byte[] convertToBytes(double val) {
        return PlatformContext.convertDoubleToCDouble(val);
    }

    public long getTypeFlags() {
        return super.getTypeFlags() | 0x40L;
    }
}
