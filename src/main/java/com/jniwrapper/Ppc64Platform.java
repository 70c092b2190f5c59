/*
 * Platform spec for 64-bit PowerPC: it names the native library, returns no return-value flags,
 * and delegates parameter preparation to ParameterUtils.
 */
package com.jniwrapper;

public class Ppc64Platform implements PlatformSpec {

    public String getNativeLibraryName() {
        return "jniwrap_ppc64";
    }

    public String getFullNativeLibraryName() {
        return "libjniwrap_ppc64.so";
    }

    public int prepareReturnParameterFlags(Parameter result) {
        return 0;
    }

    public Parameter[] prepareFunctionCallParameters(Parameter[] in) {
        return ParameterUtils.prepareParameters(in);
    }

    public byte[] generateCallbackParametersInfo(Parameter returnParameter, Parameter[] parameters) {
        Parameter[] callbackParameterList = ParameterUtils.prepareCallbackParameters(
                returnParameter, parameters);
        // Parameters are laid end to end, so each offset is the sum of the aligned lengths before
        // it; aligned lengths 8, 4 and 8 give offsets 0, 8 and 12 and a 20-byte array.
        int nextParamOffset = 0;
        int[] paramOffsets = new int[callbackParameterList.length];
        for (int i = 0; i < callbackParameterList.length; i++) {
            paramOffsets[i] = nextParamOffset;
            int paramLength = callbackParameterList[i].getAlignedLength();
            nextParamOffset += paramLength;
        }
        byte[] byteData = new byte[nextParamOffset];
        DataBuffer dataBuffer = DataBufferFactory.getInstance().createParameterBuffer(byteData);
        for (int i = 0; i < callbackParameterList.length; i++) {
            // Each parameter is written into the buffer at the offset computed for it in the first
            // pass.
            callbackParameterList[i].writeToBuffer(dataBuffer, paramOffsets[i], false);
        }
        return byteData;
    }
}
