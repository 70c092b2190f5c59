package com.jniwrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes that tell how an argument is passed: -1 not mapped, 0 pointer-sized word, 1 integer up to
 * 4 bytes, 2 8-byte integer, 3 float, 4 double, 5 structure, union or array passed by value.
 */
public abstract class ParameterHelper {
    /**
     * Parameter class to Integer code; platform helpers add their own entries.
     */
    protected static final Map sizeCodes = new HashMap();

    static {
        // All integer classes of up to 4 bytes share this code.
        Integer code = new Integer(1);
        sizeCodes.put(Char.class, code);
        sizeCodes.put(Int8.class, code);
        sizeCodes.put(UInt8.class, code);
        sizeCodes.put(Int16.class, code);
        sizeCodes.put(UInt16.class, code);
        sizeCodes.put(Int32.class, code);
        sizeCodes.put(UInt32.class, code);
        sizeCodes.put(ShortInt.class, code);
        sizeCodes.put(UShortInt.class, code);
        sizeCodes.put(WideChar.class, code);
        sizeCodes.put(Int64.class, new Integer(2));
        sizeCodes.put(SingleFloat.class, new Integer(3));
        sizeCodes.put(DoubleFloat.class, new Integer(4));
    }

    /**
     * The code of the parameter's class in the map; a pointer that is not mapped gives 0, anything
     * else -1.
     */
    public static int getSizeCode(Parameter parameter, Map codes) {
        // Looked up by exact class, so a subclass of a mapped class is not mapped.
        Integer code = (Integer) codes.get(parameter.getClass());
        if (code != null) {
            return code.intValue();
        }
        return parameter instanceof PointerParameter ? 0 : -1;
    }

    public static int getParameterClass(Parameter parameter) {
        // Composite types get code 5 before the map is consulted.
        if (parameter instanceof Structure || parameter instanceof Union || parameter instanceof ArrayParameter) {
            return 5;
        }
        return getSizeCode(parameter, sizeCodes);
    }
}
