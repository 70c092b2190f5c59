/*
 * Gives the 64-bit SPARC SunOS native library names and sends return flags, call parameters and
 * callback type data through ParameterHelperSunOSSparc64 instead of PlatformBase's defaults.
 */
package com.jniwrapper;

/**
 * SunOS on 64-bit SPARC: calls and callbacks are encoded by ParameterHelperSunOSSparc64.
 */
public class SunOSSparc64PlatformSupport extends PlatformBase {
    public String getNativeLibraryName() {
        return "jniwrap_sparc64";
    }

    public String getFullNativeLibraryName() {
        return "libjniwrap_sparc64.so";
    }

    public int prepareReturnParameterFlags(Parameter result) {
        return ParameterHelperSunOSSparc64.getRegisterClass(result);
    }

    public Parameter[] prepareFunctionCallParameters(Parameter[] in) {
        // ParameterUtils.prepareParameters runs first, so the encoder works on the prepared array
        // rather than the caller's.
        return ParameterHelperSunOSSparc64.encodeParameters(ParameterUtils.prepareParameters(in));
    }

    public byte[] generateCallbackParametersInfo(Parameter returnParameter, Parameter[] parameters) {
        // The encoded types for the return value and each parameter become callback bytes through
        // the inherited toCallbackInfo.
        return toCallbackInfo(ParameterHelperSunOSSparc64.encodeParameterTypes(returnParameter, parameters));
    }
}
