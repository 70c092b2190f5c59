/*
 * Supplies the x86-64 Mac OS library names and hands call and callback encoding to
 * ParameterHelperMacOsIntel64, reusing the base class's callback byte layout.
 */
package com.jniwrapper;

/**
 * Mac OS on x86-64: calls and callbacks are encoded by ParameterHelperMacOsIntel64.
 */
public class MacX64Platform extends PlatformBase {
    public String getNativeLibraryName() {
        return "jniwrap64";
    }

    public String getFullNativeLibraryName() {
        return "libjniwrap64.dylib";
    }

    public int prepareReturnParameterFlags(Parameter result) {
        return ParameterHelperMacOsIntel64.getRegisterFlags(result);
    }

    /**
     * Composite structures are expanded into their members first, so the helper sees only flat
     * parameters.
     */
    public Parameter[] prepareFunctionCallParameters(Parameter[] in) {
        return ParameterHelperMacOsIntel64.encodeParameters(ParameterUtils.prepareParameters(in));
    }

    public byte[] generateCallbackParametersInfo(Parameter returnParameter, Parameter[] parameters) {
        return toCallbackInfo(ParameterHelperMacOsIntel64.encodeCall(returnParameter, parameters));
    }
}
