package com.jniwrapper;

/**
 * An operation applied to a parameter at an offset of a data buffer; structures hand it on to
 * each member.
 */
public interface IOPerformer {
    /**
     * offset is where the parameter starts within data.
     */
    void performIO(Parameter parameter, DataBuffer data, int offset, boolean resizeBuffer, boolean doNotClearBuffer);
}
