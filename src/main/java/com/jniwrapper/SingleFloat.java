package com.jniwrapper;

/**
 * Floating value whose byte length comes from the platform's C float, converted through
 * PlatformContext.
 */
public class SingleFloat extends AbstractFloat {
    /**
     * Read once at class load.
     */
    public static final int FLOAT_LENGTH = PlatformContext.getFloatLength();

    public SingleFloat() {
        this(0d);
    }

    public SingleFloat(double val) {
        super(val, FLOAT_LENGTH);
    }

    /**
     * The value is kept as a double; these two methods map it to and from FLOAT_LENGTH bytes.
     */
    public double convertToDouble(byte[] bytes) {
        return PlatformContext.convertCFloatToDouble(bytes);
    }

    public byte[] convertToBytes(double val) {
        return PlatformContext.convertDoubleToCFloat(val);
    }
}
