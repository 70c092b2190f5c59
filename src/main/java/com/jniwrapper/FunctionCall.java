package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays parameters out for a native call, calls, and reads parameters and return value back.
 * <p>
 * The layout handed to Function.invokeCFunc: the argument count, the return value's type
 * descriptor, then for each argument its offset in the argument data and its descriptor (see
 * ParameterUtils.describe). Arguments start at parameterDataOffset, each at an offset aligned to
 * the parameter alignment; the return value is written at offsetInParameters.
 * </p>
 */
public class FunctionCall {
    private static final FunctionCall sharedInstance = new FunctionCall();

    public static FunctionCall getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Returns the C errno seen right after the call.
     */
    public long call(long libraryHandle, long functionHandle, byte callingConvention,
                     Parameter returnValue, Parameter[] parameters) {
        // The platform may rearrange or replace the parameters, so the layout follows what it
        // returns.
        Parameter[] arguments = PlatformContext.getPlatform().prepareFunctionCallParameters(parameters);
        List codes = new ArrayList();
        // The layout starts with the count and then the return descriptor. Each argument's offset
        // and descriptor follow.
        codes.add(new Integer(arguments.length));
        ParameterUtils.describe(returnValue, codes);
        int[] offsets = new int[arguments.length];
        int length = 0;
        for (int i = 0; i < arguments.length; i++) {
            offsets[i] = length;
            codes.add(new Integer(length));
            ParameterUtils.describe(arguments[i], codes);
            // Aligned lengths keep each following argument aligned. Aligned lengths 8 and 4 give
            // offsets 0 and 8 and 12 bytes of argument data.
            length += arguments[i].getAlignedLength();
        }
        int returnValueLength = returnValue == null ? 0 : returnValue.getLength();
        // Space for the return value follows the argument data. A null return value reserves none.
        byte[] data = new byte[length + returnValueLength];
        DataBuffer buffer = DataBufferFactory.getInstance().createParameterBuffer(data);
        for (int i = 0; i < arguments.length; i++) {
            arguments[i].push(buffer, offsets[i], false);
        }
        int[] layout = new int[codes.size()];
        for (int i = 0; i < layout.length; i++) {
            layout[i] = ((Integer) codes.get(i)).intValue();
        }
        int errno = Function.invokeCFunc(libraryHandle, functionHandle, callingConvention,
                data, 0, returnValueLength, layout, length);
        for (int i = 0; i < arguments.length; i++) {
            // Arguments are read back after the call so values the function wrote through them
            // reach Java.
            arguments[i].pop(buffer, offsets[i], true);
        }
        if (returnValue != null) {
            // The return value sits at length, just past the arguments.
            returnValue.pop(buffer, length, true);
        }
        return errno;
    }
}
