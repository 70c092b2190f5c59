package com.jniwrapper;

/**
 * The parameter and return value bytes a callback saves before a nested call.
 */
public class SavedState {
    private final byte[][] parameterStates;
    private final byte[] returnValueState;

    /**
     * Keeps the given arrays themselves; later changes to them show here.
     */
    public SavedState(byte[][] parameterStates, byte[] returnValueState) {
        this.parameterStates = parameterStates;
        this.returnValueState = returnValueState;
    }

    public byte[][] getParameterStates() {
        return parameterStates;
    }

    public byte[] getReturnValueState() {
        return returnValueState;
    }
}
