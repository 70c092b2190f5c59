/*
 * Wraps a native function as a library handle, a function handle and a calling convention. It is
 * invoked through the shared FunctionCall with a return-value Parameter and an argument array. A
 * function looked up by name gets its handle from loadFunc and registers a FunctionResource, so
 * NativeResourceCollector can run unloadFunc on release. One built from a raw handle uses
 * NULL_LIBRARY and registers nothing.
 */
package com.jniwrapper;

/**
 * <p>
 * The class represents invoking procedure.
 * Wraps one native function handle and calls it through the shared FunctionCall.
 * </p>
 */
public class Function {
    /**
     * Code 0 stands for the platform default and is resolved by setCallingConvention; the other
     * codes are stored as given.
     */
    public static final byte DEFAULT_CALLING_CONVENTION = 0x0;
    public static final byte CDECL_CALLING_CONVENTION = 0x1;
    public static final byte STDCALL_CALLING_CONVENTION = 0x2;

    /**
     * Read once when the class loads; also the starting convention of functions looked up by name.
     */
    public final static byte platformCallingConvention = PlatformContext.getDefaultCallingConvention();

    private byte callingConvention = platformCallingConvention;
    private final Library library;
    private final String name;
    private final long handle;

    public static final NullLibrary NULL_LIBRARY = new NullLibrary();

    /**
     * If loadFunc throws NoSuchFunctionException, the constructor stops before any resource is
     * registered.
     */
    public Function(Library library, String name) throws NoSuchFunctionException {
        this.library = library;
        this.name = name;
        handle = loadFunc(this.library.getHandle(), this.name);
        NativeResourceCollector.getInstance().addNativeResource(this,  new FunctionResource(this.library, handle));
    }

    public Function(long functionHandle, byte callingConvention) {
        // The default name is the handle in hex, so handle 4096 is named "0x1000".
        this(functionHandle, callingConvention, "0x" + Long.toHexString(functionHandle));
    }

    /**
     * Not registered with NativeResourceCollector, so unloadFunc is never called for this handle.
     */
    public Function(long functionHandle, byte callingConvention, String functionName) {
        library = NULL_LIBRARY;
        name = functionName;
        handle = functionHandle;
        setCallingConvention(callingConvention);
    }

    private FunctionCall getFunctionCall() {
        return FunctionCall.getSharedInstance();
    }

    /**
     * Replaces the default code with the platform convention; any other value is kept without
     * checking.
     */
    public final void setCallingConvention(byte aCallingConvention) {
        if (aCallingConvention == DEFAULT_CALLING_CONVENTION)
            callingConvention = platformCallingConvention;
        else
            callingConvention = aCallingConvention;
    }

    private Library getLibrary() {
        return library;
    }

    private long getHandle() {
        return handle;
    }

    public byte getCallingConvention() {
        return callingConvention;
    }

    public String getName() {
        return name;
    }

    private static class FunctionResource implements NativeResource {
        private Library library;
        private long handle;

        public FunctionResource(Library library, long handle) {
            this.library = library;
            this.handle = handle;
        }

        /**
         * Unloads only a non-zero handle, then clears both fields so a second release does
         * nothing.
         */
        public void release() throws Throwable {
            if(handle != 0) {
                unloadFunc(library.getHandle(), handle);
            }
            handle = 0;
            library = null;
        }
    }

    /**
     * Hands the library handle, function handle and convention with the parameters to the shared
     * FunctionCall and returns its result. The overloads below wrap their arguments in an array,
     * and the no-argument form passes null.
     */
    public long invoke(Parameter returnValue, Parameter[] parameters) throws FunctionExecutionException {
        return getFunctionCall().call(
                getLibrary().getHandle(),
                getHandle(),
                getCallingConvention(),
                returnValue,
                parameters);
    }

    public final long invoke(Parameter returnValue) throws FunctionExecutionException {
        return invoke(returnValue, (Parameter[]) null);
    }

    public final long invoke(Parameter returnValue, Parameter parameter) throws FunctionExecutionException {
        return invoke(returnValue, new Parameter[]{parameter});
    }

    public final long invoke(Parameter returnValue, Parameter parameter1, Parameter parameter2) throws FunctionExecutionException {
        return invoke(returnValue, new Parameter[]{parameter1, parameter2});
    }

    public final long invoke(Parameter returnValue, Parameter parameter1, Parameter parameter2, Parameter parameter3) throws FunctionExecutionException {
        return invoke(returnValue, new Parameter[]{parameter1, parameter2, parameter3});
    }

    public final long invoke(Parameter returnValue, Parameter parameter1, Parameter parameter2, Parameter parameter3, Parameter parameter4) throws FunctionExecutionException {
        return invoke(returnValue, new Parameter[]{parameter1, parameter2, parameter3, parameter4});
    }

    /**
     * Builds a new Library and looks the function up again on every call. The shorter overloads
     * pack their parameters the same way as invoke.
     */
    public static long call(String nameOfTheLibrary, String nameOfTheFunction,
                            Parameter returnValue, Parameter[] parameters) throws FunctionExecutionException {
        Function function = new Library(nameOfTheLibrary).getFunction(nameOfTheFunction, null);
        return function.invoke(returnValue, parameters);
    }

    public static final long call(String nameOfTheLibrary, String nameOfTheFunction, Parameter returnValue) throws FunctionExecutionException {
        return call(nameOfTheLibrary, nameOfTheFunction, returnValue, (Parameter[]) null);
    }

    public static final long call(String nameOfTheLibrary, String nameOfTheFunction, Parameter returnValue, Parameter parameter) throws FunctionExecutionException {
        return call(nameOfTheLibrary, nameOfTheFunction, returnValue, new Parameter[]{parameter});
    }

    public static final long call(String nameOfTheLibrary, String nameOfTheFunction, Parameter returnValue,
                                  Parameter parameter1, Parameter parameter2) throws FunctionExecutionException {
        return call(nameOfTheLibrary, nameOfTheFunction, returnValue, new Parameter[]{parameter1, parameter2});
    }

    public static final long call(String nameOfTheLibrary, String nameOfTheFunction, Parameter returnValue,
                                  Parameter parameter1, Parameter parameter2, Parameter parameter3) throws FunctionExecutionException {
        return call(nameOfTheLibrary, nameOfTheFunction, returnValue, new Parameter[]{parameter1, parameter2, parameter3});
    }

    public static final long call(String nameOfTheLibrary, String nameOfTheFunction, Parameter returnValue,
                                  Parameter parameter1, Parameter parameter2, Parameter parameter3, Parameter parameter4) throws FunctionExecutionException {
        return call(nameOfTheLibrary, nameOfTheFunction, returnValue, new Parameter[]{parameter1, parameter2, parameter3, parameter4});
    }

    /**
     * invokeCFunc takes a library and function handle, while invokeVirtualFunc takes an object
     * handle and a vtable index. Both also get the packed parameter bytes with their offset, the
     * return-value length and a layout array.
     */
    public static final native int invokeCFunc(long libraryHandle, long functionHandle, byte callingConvention,
                                              byte[] parameterData, int parameterDataOffset, int returnValueLength,
                                              int[] layout, int offsetInParameters)
            throws FunctionExecutionException;

    public static final native int invokeVirtualFunc(long objectHandle, int vtableIndex, byte callingConvention,
                                                     byte[] parameterData, int parameterDataOffset, int returnValueLength,
                                                     int[] layout, int offsetInParameters)
            throws FunctionExecutionException;

    /**
     * Resolves a function handle by name in a library and throws NoSuchFunctionException on
     * failure; FunctionResource.release pairs it with unloadFunc.
     */
    public static final native long loadFunc(long libraryHandle, String name) throws NoSuchFunctionException;

    public static final native void unloadFunc(long libraryHandle, long functionHandle);

}
