package com.jniwrapper;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the callback. In order to understand why we
 * need it, consider the following legacy C API:
 * <code>
 * typedef BOOL (* CallbackProc) (int x, char * t, double d[]);
 * BOOL DoSomething(int n, char * s, double v, CallbackProc proc); </code>
 * Suppose we want to call the function DoSomething and provide a custom
 * data processing function with no a priori knowledge about
 * its implementation to get the result of the function. This is
 * exactly what user defined Callbacks are for: once we implemented, say,
 * the <code>myCallback(int x, char * t, double d[])</code> function
 * we want to call it from the inside of the <code>DoSomething</code> function.
 * <p><b>Important.</b> Instances of this class must be disposed after they are not needed any more.
 * Use the {@link #dispose()} method for disposing. Be sure that {@link #dispose()}
 * of the Callback is not called prior to its actual use.
 * </p>
 */

abstract public class Callback
        extends Parameter
        implements PointerParameter {
    private final static Logger logger = LoggerFactory.getLogger(Callback.class);
    /**
     * This field is used to get the calling convention for the
     * Callback.
     */
    private byte callingConvention = Function.platformCallingConvention;

    private int callDepth = 0;

    private Stack stateStack = new Stack();

    private Parameter[] parameters;

    private Parameter returnValue;

    // The pointer to the native function
    private long nativeInstance = 0;

    private boolean useFieldsForCallbackParameters = true;

    private long resultFlags = 0;

    private byte[] callbackMetaInfo = null;

    /**
     * Constructs an empty Callback object.
     */
    public Callback() {
        super(null, 0);
        Library.ensureNativeCode();
    }

    /**
     * Constructs a callback object with specified parameters and return value
     *
     * @param aParameters   an array of parameters passed into the function
     * @param aReturnValue  a return value of the callback function if any.
     *
     * @see com.jniwrapper.Parameter
     */
    public Callback(Parameter[] aParameters, Parameter aReturnValue) {
        this();
        init(aParameters, aReturnValue);
    }

    public boolean isUseFieldsForCallbackParameters() {
        return useFieldsForCallbackParameters;
    }

    final public void setUseFieldsForCallbackParameters(boolean useFieldsForCallbackParameters) {
        this.useFieldsForCallbackParameters = useFieldsForCallbackParameters;
    }

    /**
     * Initializes the callback object by specified parameters and return value
     *
     * @param aParameters  an array of parameters passed into the function
     * @param aReturnValue a return value of the callback function if any.
     * @see com.jniwrapper.Parameter
     */
    public final void init(Parameter[] aParameters, Parameter aReturnValue) {
        if (aReturnValue instanceof Pointer.OutOnly) {
            throw new IllegalArgumentException("Class Pointer.OutOnly cannot be used as return parameter");
        }
        parameters = aParameters;
        // A null return value is replaced by a void pointer only for the cdecl calling convention;
        // other conventions keep null.
        if (aReturnValue == null && callingConvention == Function.CDECL_CALLING_CONVENTION) {
            aReturnValue = new Pointer.Void();
        }
        returnValue = aReturnValue;
        // The meta info is built from the final return value, so it must come after the
        // substitution above; changing the calling convention after init does not rebuild it.
        callbackMetaInfo = PlatformContext.getPlatform().generateCallbackParametersInfo(returnValue, parameters);
        if (returnValue != null) {
            resultFlags = returnValue.getResultFlags();
        }
    }

    /**
     * Returns an array of parameters passed into the function.
     *
     * @return an array of parameters passed into the function
     * @see com.jniwrapper.Parameter
     */
    public Parameter[] getParameters() {
        return parameters;
    }

    /**
     * Returns a return value of the callback function if any.
     *
     * @return a return value of the callback function if any.
     * @see com.jniwrapper.Parameter
     */
    public Parameter getReturnValue() {
        return returnValue;
    }

    private Parameter[] getEffectiveParameters() {
        return (useFieldsForCallbackParameters) ? parameters : copyParameters();
    }

    private Parameter getEffectiveReturnValue() {
        return (useFieldsForCallbackParameters) ? returnValue : createReturnValueByFields();
    }

    /**
     * This method is used for class inheritors.
     * The inheritors have to override this method.
     */
    public abstract void callback();

    /**
     * The entering point for the user defined callback.
     *
     * @param address
     * @param length
     * @return addres of the return value buffer in a memmory
     */
    private long enterPoint(final long address, int length) {
        // callDepth counts nested entries into this callback, so a value above one means the
        // native side re-entered it while an earlier call is still running.
        callDepth++;
        try {
            MemoryBuffer dataBuffer = DataBufferFactory.getInstance().createExternPrarameterBuffer(address, length);
            boolean childCall = isChildCall();

            // A nested call reuses the same parameter and return value objects, so their current
            // contents are saved here and restored in the finally block to give the outer call its
            // values back.
            if (useFieldsForCallbackParameters && childCall) {
                saveState();
            }
            try {
                // With fields in use, these are the shared instance objects; otherwise each call
                // gets fresh clones, so nested calls do not overwrite one another.
                Parameter[] parameters = getEffectiveParameters();
                Parameter returnValue = getEffectiveReturnValue();
                popParameters(parameters, dataBuffer);
                try {
                    // An exception from user code is logged and swallowed so that results are
                    // still pushed back to the native caller.
                    callback(parameters, returnValue);
                } catch (Throwable th) {
                    System.err.println("Callback " + getClass().getName() + " has failed: " + th.getMessage());
                    logger.error("", th);
                }

                // Parameters are written back even after a failed callback, so the native side
                // sees whatever values they hold.
                return pushResults(parameters, returnValue, dataBuffer);
            } finally {
                if (useFieldsForCallbackParameters && childCall) {
                    restoreState();
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            logger.error("", th);
            return 0;
        } finally {
            // Decremented in finally so an exception cannot leave the depth raised and make later
            // top-level calls look nested.
            callDepth--;
        }
    }

    /**
     * Subclasses that turn off field use should override this method; the default does nothing in
     * that mode, because the no-argument callback() only sees the shared fields.
     */
    public void callback(Parameter[] parameters, Parameter returnValue) {
        if (useFieldsForCallbackParameters) {
            callback();
        }
    }

    private Parameter[] copyParameters() {
        if (parameters == null) {
            return null;
        }
        Parameter[] copiedParameters = new Parameter[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            copiedParameters[i] = (Parameter) parameters[i].clone();
        }
        return copiedParameters;
    }

    public Parameter createReturnValueByFields() {
        return (returnValue != null) ? (Parameter) returnValue.clone() : null;
    }

    /**
     * Writes parameters into the specified data buffer sequentially and the return value
     * into a newly allocated buffer.
     *
     * @param buffer data buffer where parameters are allocated
     * @return handle of the return value buffer, or 0 if there is no return value
     */
    private static long pushResults(Parameter[] parameters, Parameter returnValue, DataBuffer buffer) {
        // Offsets advance by the aligned length of each parameter, matching popParameters, so both
        // walk the buffer with the same layout.
        int length = 0;
        long result = 0;
        // push parameters
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                parameters[i].pushViaPointer(buffer, length, true);
                length += PlatformContext.getAlignedParameterLength(parameters[i]);
            }
        }
        // push return value
        if (returnValue != null) {
            int alignedParameterLength = returnValue.getAlignedLength();
            // The return value goes into a newly allocated buffer whose handle is returned to the
            // native caller; this method never frees it.
            MemoryBuffer memory = DataBufferFactory.getInstance().allocateParameterBuffer(alignedParameterLength);
            returnValue.pushViaPointer(memory, 0, false);
            result = memory.getHandle();
        }
        return result;
    }

    /**
     * Reads parameters from the specified data buffer sequentally.
     *
     * @param buffer the data buffer from where data is read into parameters
     */
    private static void popParameters(Parameter[] parameters, DataBuffer buffer) {
        if (parameters == null) {
            return;
        }
        int length = 0;
        for (int i = 0; i < parameters.length; i++) {
            parameters[i].popViaPointer(buffer, length, true);
            length += PlatformContext.getAlignedParameterLength(parameters[i]);
        }
    }

    public boolean isChildCall() {
        return (callDepth > 1);
    }

    public void saveState() {
        // Null parameters or a null return value are tolerated, as in popParameters.
        byte[][] paramStates = new byte[(parameters != null) ? parameters.length : 0][];
        for (int i = 0; i < paramStates.length; i++) {
            Parameter parameter = parameters[i];
            if (parameter instanceof Pointer) {
                // Pointer parameters are saved as the raw address through a void pointer rather
                // than the pointed-to data.
                Pointer.Void aVoidPointer = new Pointer.Void();
                ((Pointer) parameter).castTo(aVoidPointer);
                paramStates[i] = Parameter.toByteArray(aVoidPointer);
            } else {
                paramStates[i] = Parameter.toByteArray(parameter);
            }
        }
        byte[] returnValueState = (returnValue != null) ? Parameter.toByteArray(returnValue) : null;
        SavedState state = new SavedState(paramStates, returnValueState);
        stateStack.push(state);
    }

    public void restoreState() {
        if (stateStack.isEmpty()) {
            return;
        }
        SavedState state = (SavedState) stateStack.pop();
        for (int i = 0; i < state.getParameterStates().length; i++) {
            Parameter parameter = parameters[i];
            if (parameter instanceof Pointer) {
                Pointer.Void aVoidPointer = new Pointer.Void();
                aVoidPointer.read(state.getParameterStates()[i], 0);
                aVoidPointer.castTo((Pointer) parameter);
            } else {
                parameter.read(state.getParameterStates()[i], 0);
            }
        }
        if (returnValue != null) {
            returnValue.read(state.getReturnValueState(), 0);
        }
    }


    private int getReturnValueLength() {
        if (returnValue == null) {
            return 0;
        }
        return returnValue.getLength();
    }

    private int getParametersLength() {
        if (parameters == null) {
            return 0;
        }
        int result = 0;
        short parameterAlignment = PlatformContext.getParameterAlignment();
        for (int i = 0; i < parameters.length; i++) {
            int length = parameters[i].getLength();
            // Rounds each length up to the alignment, e.g. length 5 with alignment 4 gives
            // (5+3)/4*4 = 8.
            result += (length + parameterAlignment - 1) / parameterAlignment * parameterAlignment;
        }
        return result;
    }

    private long getCallbackMetaInfo() {
        if (callbackMetaInfo == null) {
            return 0;
        }
        // Each call allocates a new buffer holding a copy of the meta info and returns its handle.
        MemoryBuffer buf = DataBufferFactory.getInstance().allocateMemoryBuffer(callbackMetaInfo.length);
        buf.writeByteArray(0, callbackMetaInfo);
        return buf.getHandle();
    }

    private native long createNativeFunctionInstance() throws MemoryAccessViolationException;

    private static native void releaseNativeFunctionInstance(long nativeInstance);

    public int getLength() {
        return Pointer.POINTER_LENGTH;
    }

    /**
     * Implementation of this method is restricted, this object cannot be cloned
     *
     * @return nothing
     * @throws UnsupportedOperationException always
     */
    public Object clone() {
        throw new UnsupportedOperationException();
    }

    public void dispose() {
        // Resetting to 0 makes dispose safe to call twice; a later write or toPointer creates a
        // new native instance.
        if (nativeInstance != 0) {
            releaseNativeFunctionInstance(nativeInstance);
            nativeInstance = 0;
        }
    }

    public void write(DataBuffer dataBuffer, int offset, boolean align) throws MemoryAccessViolationException {
        // The native function instance is created lazily the first time the callback is written or
        // converted to a pointer.
        if (nativeInstance == 0) {
            nativeInstance = createNativeFunctionInstance();
        }
        dataBuffer.writeCallbackReference(offset, nativeInstance);
    }

    public void read(DataBuffer dataBuffer, int offset, boolean align) throws MemoryAccessViolationException {
    }

    /**
     * Sets the calling convention for current Callback object.
     *
     * @param aCallingConvention an unsigned 8 bits integer specifying calling convention.
     * @see #getCallingConvention() getCallingConvention()
     */
    public final void setCallingConvention(byte aCallingConvention) {
        if (aCallingConvention == Function.DEFAULT_CALLING_CONVENTION) {
            callingConvention = Function.platformCallingConvention;
        } else {
            callingConvention = aCallingConvention;
        }
    }

    /**
     * Returns the calling convention for current callback.
     *
     * @return an unsigned byte value with the current calling convention constant
     * @see #setCallingConvention setCallingConvention()
     */
    public byte getCallingConvention() {
        return callingConvention;
    }

    public String getDebugInfo() {
        return "Callback";
    }

    public Pointer.Void toPointer() {
        if (nativeInstance == 0) {
            nativeInstance = createNativeFunctionInstance();
        }
        return new Pointer.Void(nativeInstance);
    }

    public boolean isNull() {
        // Checked first so that asking whether it is null never creates a native instance.
        if (nativeInstance == 0) {
            return true;
        }
        return toPointer().isNull();
    }


    public static Class callbackClass = Callback.class;

    public static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
