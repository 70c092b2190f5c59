package com.jniwrapper;

/**
 * What differs between platforms: the native library's name and how calls and callbacks are
 * encoded for it.
 */
public interface PlatformSpec {
    String getNativeLibraryName();

    String getFullNativeLibraryName();

    /**
     * PlatformBase returns 0; the Mac platform derives the flags from the result.
     */
    int prepareReturnParameterFlags(Parameter result);

    Parameter[] prepareFunctionCallParameters(Parameter[] in);

    byte[] generateCallbackParametersInfo(Parameter returnParameter, Parameter[] parameters);
}
