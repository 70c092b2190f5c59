/*
 * Chooses one concrete buffer factory during class initialization and serves it as a singleton
 * through getInstance; the abstract methods build array, parameter and memory buffers or wrap
 * external addresses. The choice runs in order: BufferFactory14 by default, then the Unsafe
 * variant if its property is set and sun.misc.Unsafe loads, then BufferFactory13 if the safemem
 * property is set or java.nio is absent, each later step overriding the earlier one. If the chosen
 * class cannot be instantiated, the static initializer throws and the class fails to initialize.
 */
package com.jniwrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory returns DataBuffer instance depending on running JVM.
 */
abstract public class DataBufferFactory {
    private static final Logger logger = LoggerFactory.getLogger(DataBufferFactory.class);

    public static final String PROPERTY_UNSAFE = "com.jniwrapper.useunsafe";
    public static final String PROPERTY_SAFEMEM = "com.jniwrapper.safemem";

    private static DataBufferFactory instance;

    /**
     * Only the presence of the property counts, not its value, so setting it to "false" still
     * counts as set.
     */
    private static boolean isPropertySet(String propertyName) {
        return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return Boolean.valueOf(System.getProperty(propertyName) != null);
            }
        }
        )).booleanValue();
    }

    static {
        String cls = "com.jniwrapper.BufferFactory14";
        if (isPropertySet(PROPERTY_UNSAFE)) {
            try {
                Class.forName("sun.misc.Unsafe");
                cls = "com.jniwrapper.BufferFactory14Unsafe";
            } catch (Exception ex) {
            }
        }
        if (isPropertySet(PROPERTY_SAFEMEM)) {
            cls = "com.jniwrapper.BufferFactory13";
        }
        // fall back to BufferFactory13 when java.nio is unavailable
        try {
            Class.forName("java.nio.ByteBuffer");
        } catch (ClassNotFoundException e) {
            cls = "com.jniwrapper.BufferFactory13";
        }
        try {
            // The chosen class is created reflectively, so it needs an accessible no-argument
            // constructor.
            instance = (DataBufferFactory) Class.forName(cls).newInstance();
        } catch (Exception e) {
            logger.error("", e);
            throw new IllegalStateException("Cannot load required factory class: " + cls);
        }
    }

    public static DataBufferFactory getInstance() {
        return instance;
    }


    public abstract DataBuffer createArrayBuffer(byte[] content);

    public abstract DataBuffer createParameterBuffer(byte[] content);

    public abstract MemoryBuffer allocateMemoryBuffer(int length);

    public abstract MemoryBuffer allocateParameterBuffer(int length);

    public abstract MemoryBuffer createExternMemoryBuffer(long address, int length);

    public abstract MemoryBuffer createExternPrarameterBuffer(long address, int length);

    public static Class factoryClass = DataBufferFactory.class;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so callers
     * need no catch block.
     */
    public static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
