package com.jniwrapper;

/**
 * A run of C bit fields, kept in the integer parameter that stores their bits.
 */
public class BitField extends DelegatingParameter {
    /**
     * bits is the integer parameter that holds every field of the run.
     */
    public BitField(Parameter bits) {
        super(bits);
    }

    public Parameter getBits() {
        return getValueObject();
    }
}
