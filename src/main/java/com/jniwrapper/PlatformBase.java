package com.jniwrapper;

/**
 * Linux x86-64, and the base of the other platforms: calls go through libffi, which needs no
 * return flags; callback info is the descriptor list of ParameterUtils.
 */
public class PlatformBase implements PlatformSpec {
    public String getNativeLibraryName() {
        return "jniwrap64";
    }

    public String getFullNativeLibraryName() {
        // For example, libjniwrap64.so on Linux.
        return System.mapLibraryName(getNativeLibraryName());
    }

    public int prepareReturnParameterFlags(Parameter result) {
        return 0;
    }

    public Parameter[] prepareFunctionCallParameters(Parameter[] in) {
        return ParameterUtils.prepareParameters(in);
    }

    public byte[] generateCallbackParametersInfo(Parameter returnParameter, Parameter[] parameters) {
        return toCallbackInfo(ParameterUtils.prepareCallbackParameters(returnParameter, parameters));
    }

    /**
     * Writes each entry at the sum of the aligned lengths before it.
     */
    protected static byte[] toCallbackInfo(Parameter[] entries) {
        // First pass sizes the array; second writes each entry at the running offset.
        int length = 0;
        for (int i = 0; i < entries.length; i++) {
            length += entries[i].getAlignedLength();
        }
        byte[] result = new byte[length];
        DataBuffer buffer = DataBufferFactory.getInstance().createParameterBuffer(result);
        int offset = 0;
        for (int i = 0; i < entries.length; i++) {
            entries[i].writeToBuffer(buffer, offset, false);
            offset += entries[i].getAlignedLength();
        }
        return result;
    }
}
