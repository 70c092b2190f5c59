package com.jniwrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Prepares parameters for calls and describes their types to the native library.
 */
public final class ParameterUtils {
    private ParameterUtils() {
    }

    /**
     * Expands each composite structure into its members; null gives no parameters.
     */
    public static Parameter[] prepareParameters(Parameter[] parameters) {
        List result = new ArrayList();
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                // Only a structure that is also a CompositeParameter is expanded, recursively for
                // nested ones.
                if (parameters[i] instanceof CompositeParameter && parameters[i] instanceof Structure) {
                    result.addAll(Arrays.asList(prepareParameters(((Structure) parameters[i]).getMembers())));
                } else {
                    result.add(parameters[i]);
                }
            }
        }
        return (Parameter[]) result.toArray(new Parameter[result.size()]);
    }

    /**
     * The callback's type descriptors as Int32 values: the parameter count, the return value's
     * descriptor, then each parameter's (see describe).
     */
    public static Parameter[] prepareCallbackParameters(Parameter returnValue, Parameter[] parameters) {
        List codes = new ArrayList();
        // The count is of the given parameters, not of the descriptors that follow.
        codes.add(new Integer(parameters == null ? 0 : parameters.length));
        describe(returnValue, codes);
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            describe(parameters[i], codes);
        }
        Parameter[] result = new Parameter[codes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Int32(((Integer) codes.get(i)).intValue());
        }
        return result;
    }

    /**
     * Appends the type descriptor that the native library reads: -1 for none (null); otherwise the
     * ParameterHelper code and the length, and for code 5 the member count and each member's
     * descriptor. A union is described by its most aligned member and bytes up to its length; an
     * unmapped type by its length, as an integer or as bytes.
     */
    static void describe(Parameter parameter, List codes) {
        if (parameter == null) {
            codes.add(new Integer(-1));
            return;
        }
        // Delegating parameters are unwrapped, so the wrapped value is described.
        while (parameter instanceof DelegatingParameter) {
            parameter = ((DelegatingParameter) parameter).getValueObject();
        }
        int length = parameter.getLength();
        int code = ParameterHelper.getParameterClass(parameter);
        if (code == -1) {
            // An unmapped 8-byte type gives 2, one of 1, 2 or 4 bytes gives 1, any other length,
            // e.g. 3, gives 5.
            code = length == 8 ? 2 : (length == 1 || length == 2 || length == 4) ? 1 : 5;
        }
        codes.add(new Integer(code));
        codes.add(new Integer(length));
        if (code != 5) {
            return;
        }
        Parameter[] members = new Parameter[0];
        int padding = 0;
        if (parameter instanceof Structure) {
            members = ((Structure) parameter).getMembers();
        } else if (parameter instanceof PrimitiveArray) {
            members = ((PrimitiveArray) parameter).toParameterArray();
        } else {
            // A code-5 type that is no Structure, PrimitiveArray or Union has no members, so all
            // its bytes become padding.
            Parameter[] unionMembers = parameter instanceof Union ? ((Union) parameter).getMembers() : members;
            for (int i = 0; i < unionMembers.length; i++) {
                // The comparison is strict, so the first of equally aligned members wins.
                if (members.length == 0 || unionMembers[i].getAlignmentRequirement() > members[0].getAlignmentRequirement()) {
                    members = new Parameter[]{unionMembers[i]};
                }
            }
            // Example: an 8-byte union whose most aligned member has 4 bytes gets padding 4 and a
            // count of 1 + 4 = 5.
            padding = length - (members.length == 0 ? 0 : members[0].getLength());
        }
        codes.add(new Integer(members.length + padding));
        for (int i = 0; i < members.length; i++) {
            describe(members[i], codes);
        }
        for (int i = 0; i < padding; i++) {
            // Each padding byte is described as code 1 with length 1.
            codes.add(new Integer(1));
            codes.add(new Integer(1));
        }
    }
}
