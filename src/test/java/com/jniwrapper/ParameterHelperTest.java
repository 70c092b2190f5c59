/*
 * Checks the argument-encoding helpers for the SPARC64 and macOS x86-64 calling conventions, and
 * the native library names each platform class reports. Small aggregates are built from Int32,
 * Int64, SingleFloat and DoubleFloat members, and the expected classification codes and flattened
 * word lists are compared as comma strings. In those strings every AbstractInteger shows its value
 * and any other object shows as P. Nothing is called natively; only the Java-side encoders run.
 */
package com.jniwrapper;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ParameterHelperTest {
    /**
     * Test-only structure that lays out the given members in order through init, so any member mix
     * can be classified.
     */
    static class S extends Structure { S(Parameter... m) { init(m); } }

    /**
     * Builds n Int32 members holding 1..n; each is 4 bytes, so ints(5) gives a 20-byte structure
     * and ints(9) a 36-byte one.
     */
    static Parameter[] ints(int n) {
        Parameter[] p = new Parameter[n];
        for (int i = 0; i < n; i++) p[i] = new Int32(i + 1);
        return p;
    }

    /** Integers as their values, anything else as "P". */
    static String enc(Object o) {
        // Accepts either a List or an Object array, because the helpers under test return both
        // forms.
        List<?> l = o instanceof List ? (List<?>) o : Arrays.asList((Object[]) o);
        StringBuilder b = new StringBuilder();
        for (Object p : l) b.append(b.length() > 0 ? "," : "").append(p instanceof AbstractInteger ? p.toString() : "P");
        return b.toString();
    }

    /**
     * Raw IEEE-754 bits of a float, as the encoders emit them for SingleFloat words; for example,
     * f(1) is 0x3F800000.
     */
    static int f(float v) { return Float.floatToIntBits(v); }

    @Test
    public void registerClassAndWords() {
        // int20 is five Int32 members (20 bytes, three 8-byte words) and float12 is three
        // SingleFloats (12 bytes, two words).
        S int20 = new S(ints(5)), float12 = new S(new SingleFloat(1), new SingleFloat(2), new SingleFloat(3));
        // The expected codes read as a low nibble 8 followed by one nibble per 8-byte word, lowest
        // first, with 1 for an integer word and 2 for a float word. A lone Int64 gives 0x18, and
        // the three integer words of int20 give 0x1118.
        assertEquals(0x18, ParameterHelperSunOSSparc64.getRegisterClass(new S(new Int64(1))));
        assertEquals(0x1118, ParameterHelperSunOSSparc64.getRegisterClass(int20));
        assertEquals(0x11118, ParameterHelperSunOSSparc64.getRegisterClass(new S(ints(8))));
        // float12 fills two words with floats, so both word nibbles are 2, giving 0x228.
        assertEquals(0x228, ParameterHelperSunOSSparc64.getRegisterClass(float12));
        assertEquals(0x2228, ParameterHelperSunOSSparc64.getRegisterClass(new S(new DoubleFloat(1), new DoubleFloat(2), new DoubleFloat(3))));
        // mixed: int then float half (0x40), float pair then integer word, lone float then int (0x80), packed ints then floats
        assertEquals(0x48, ParameterHelperSunOSSparc64.getRegisterClass(new S(new Int32(), new SingleFloat())));
        // The first word holds the double (2) and the second the Int64 (1); lowest nibble first,
        // that reads 0x128.
        assertEquals(0x128, ParameterHelperSunOSSparc64.getRegisterClass(new S(new DoubleFloat(), new Int64())));
        assertEquals(0x88, ParameterHelperSunOSSparc64.getRegisterClass(new S(new SingleFloat(), new Int32())));
        assertEquals(0x218, ParameterHelperSunOSSparc64.getRegisterClass(new S(new Int32(), new Int32(), new DoubleFloat())));
        // over 32 bytes: memory for aggregates, 0 for others
        assertEquals(5, ParameterHelperSunOSSparc64.getRegisterClass(new S(ints(9))));
        assertEquals(5, ParameterHelperSunOSSparc64.getRegisterClass(new Union(new Parameter[]{new PrimitiveArray(Int64.class, 5)})));
        // A 40-byte PrimitiveArray is not a structure or union, so it gets 0 rather than the
        // memory code 5.
        assertEquals(0, ParameterHelperSunOSSparc64.getRegisterClass(new PrimitiveArray(Int64.class, 5)));
        assertEquals(0, ParameterHelperSunOSSparc64.getRegisterClass(new Int32()));
        assertEquals(0, ParameterHelperSunOSSparc64.getRegisterClass(null));
        // unions: integer nibbles whatever the members
        assertEquals(0x18, ParameterHelperSunOSSparc64.getRegisterClass(new Union(new Parameter[]{new DoubleFloat(), new SingleFloat()})));
        assertEquals(0x118, ParameterHelperSunOSSparc64.getRegisterClass(new Union(new Parameter[]{new PrimitiveArray(SingleFloat.class, 3)})));

        // Register words are expected to be null for the 20-byte structure, for a scalar and for
        // null.
        assertNull(ParameterHelperSunOSSparc64.getRegisterWords(int20, false));
        assertNull(ParameterHelperSunOSSparc64.getRegisterWords(new Int32(), false));
        assertNull(ParameterHelperSunOSSparc64.getRegisterWords(null, false));
        // The result lists an entry count, then a type tag per entry, each followed by its value:
        // two entries, each with tag 2 for an Int64 and values 7 and 9.
        assertEquals("2,2,7,2,9", enc(ParameterHelperSunOSSparc64.getRegisterWords(new S(new Int64(7), new Int64(9)), false)));
        // With true the values are left out and only the count and tags remain.
        assertEquals("2,2,2", enc(ParameterHelperSunOSSparc64.getRegisterWords(new S(new Int64(7), new Int64(9)), true)));
        assertEquals("1,2,7", enc(ParameterHelperSunOSSparc64.getRegisterWords(new S(new Int64(7)), false)));
        // SingleFloat entries carry tag 7 followed by their float bits.
        assertEquals("3,7," + f(1) + ",7," + f(2) + ",7," + f(3), enc(ParameterHelperSunOSSparc64.getRegisterWords(float12, false)));
        // Two doubles come out as four entries, each tagged 7.
        assertEquals("4,7,7,7,7", enc(ParameterHelperSunOSSparc64.getRegisterWords(new S(new DoubleFloat(), new DoubleFloat()), true)));
        assertEquals("2,1,7", enc(ParameterHelperSunOSSparc64.getRegisterWords(new S(new Int32(), new SingleFloat()), true)));
        assertEquals("2,1,5,7," + f(2), enc(ParameterHelperSunOSSparc64.getRegisterWords(new S(new Int32(5), new SingleFloat(2)), false)));
        // The float-array union is encoded as two integer entries, which matches its integer
        // nibbles above.
        assertEquals("2,2,2", enc(ParameterHelperSunOSSparc64.getRegisterWords(new Union(new Parameter[]{new PrimitiveArray(SingleFloat.class, 3)}), true)));
    }

    @Test
    public void encodeParametersAndTypes() {
        Int32 i = new Int32(3);
        S s16 = new S(new Int64(7), new Int64(9)), s20 = new S(ints(5)), f8 = new S(new SingleFloat(1), new SingleFloat(2));
        // The encoding starts with the argument count and then emits one group per argument, so
        // its length varies with the arguments.
        Parameter[] enc = ParameterHelperSunOSSparc64.encodeParameters(new Parameter[]{i, s16, s20, f8});
        // Trace: 4 arguments; Int32 as tag 1 and value 3; s16 as tag 6 plus its register words;
        // s20 as tag 5, size 20 and the structure itself (P); f8 as tag 6 plus two float words.
        assertEquals("4,1,3,6,2,2,7,2,9,5,20,P,6,2,7," + f(1) + ",7," + f(2), enc(enc));
        // The scalar's value slot is the caller's own Int32 object, not a copy of its value.
        assertSame(i, enc[2]);
        // Index 11 is the P after "5,20", so the 20-byte structure is also passed through by
        // identity.
        assertSame(s20, enc[11]);
        assertEquals("0", enc(ParameterHelperSunOSSparc64.encodeParameters(null)));
        Parameter[] params = {i, s16, s20, f8};
        // A null return type is encoded as 4294967295 (all 32 bits set), followed by the argument
        // count and per-argument tags. Register-passed structures carry their word tags without
        // values.
        assertEquals("4,4294967295,1,6,2,2,2,5,20,6,2,7,7", enc(ParameterHelperSunOSSparc64.encodeParameterTypes(null, params)));
        // A structure return is encoded as count 0, tag 8 and its register class, here 0x1118 from
        // the first test.
        assertEquals("0,8," + 0x1118, enc(ParameterHelperSunOSSparc64.encodeParameterTypes(s20, null)));
        // A 40-byte return goes to memory: tag 5 followed by its size.
        assertEquals("0,5,40", enc(ParameterHelperSunOSSparc64.encodeParameterTypes(new S(ints(10)), null)));
        assertEquals("0,1", enc(ParameterHelperSunOSSparc64.encodeParameterTypes(new Int32(), null)));
        assertEquals("0,4", enc(ParameterHelperSunOSSparc64.encodeParameterTypes(new DoubleFloat(), null)));
    }

    @Test
    public void registerFlagsAndCallEncoding() {
        S i16 = new S(new Int64(7), new Int64(9)), two = new S(new Int32(5), new Int32(6));
        // 136 is 0x80 | 8; 0x80 appears when both 8-byte words are integer, as for two Int64s or
        // four Int32s.
        assertEquals(136, ParameterHelperMacOsIntel64.getRegisterFlags(i16));
        assertEquals(136, ParameterHelperMacOsIntel64.getRegisterFlags(new S(ints(4))));
        // 72 is 0x40 | 8, the two-float-word form that both double and single members reach.
        assertEquals(72, ParameterHelperMacOsIntel64.getRegisterFlags(new S(new DoubleFloat(), new DoubleFloat())));
        assertEquals(72, ParameterHelperMacOsIntel64.getRegisterFlags(new S(new SingleFloat(), new SingleFloat(), new SingleFloat(), new SingleFloat())));
        // An 8-byte all-integer structure gets 8 | 4 = 12; the lone double below gets 8 | 1 = 9.
        assertEquals(12, ParameterHelperMacOsIntel64.getRegisterFlags(two));
        assertEquals(9, ParameterHelperMacOsIntel64.getRegisterFlags(new S(new DoubleFloat())));
        // Across two words, 0x10 marks float-then-integer and 0x20 marks integer-then-float.
        assertEquals(8 | 0x10, ParameterHelperMacOsIntel64.getRegisterFlags(new S(new DoubleFloat(), new Int64())));
        assertEquals(8 | 0x20, ParameterHelperMacOsIntel64.getRegisterFlags(new S(new Int64(), new DoubleFloat())));
        // An Int32 followed by a SingleFloat is expected to give 9, while the reverse order on the
        // next line gives 0.
        assertEquals(9, ParameterHelperMacOsIntel64.getRegisterFlags(new S(new Int32(), new SingleFloat())));
        assertEquals(0, ParameterHelperMacOsIntel64.getRegisterFlags(new S(new SingleFloat(), new Int32())));
        // Over 16 bytes, or a scalar, gives flags 0.
        assertEquals(0, ParameterHelperMacOsIntel64.getRegisterFlags(new S(ints(5))));
        assertEquals(0, ParameterHelperMacOsIntel64.getRegisterFlags(new Int32()));
        // unions: up to 8 bytes int (4) or float (1); over 8 by slot counts
        assertEquals(12, ParameterHelperMacOsIntel64.getRegisterFlags(new Union(new Parameter[]{new Int32(), new SingleFloat()})));
        assertEquals(9, ParameterHelperMacOsIntel64.getRegisterFlags(new Union(new Parameter[]{new DoubleFloat(), new SingleFloat()})));
        assertEquals(8 | 0x80, ParameterHelperMacOsIntel64.getRegisterFlags(new Union(new Parameter[]{new PrimitiveArray(Int64.class, 2)})));
        assertEquals(8 | 0x40, ParameterHelperMacOsIntel64.getRegisterFlags(new Union(new Parameter[]{new PrimitiveArray(SingleFloat.class, 3)})));
        assertEquals(8 | 0x20, ParameterHelperMacOsIntel64.getRegisterFlags(new Union(new Parameter[]{new Int64(), new PrimitiveArray(Int32.class, 4)})));

        // encodeRegisters returns null for a 10-byte array member and for the 20-byte structure.
        assertNull(ParameterHelperMacOsIntel64.encodeRegisters(new S(new PrimitiveArray(Int8.class, 10)), false));
        assertNull(ParameterHelperMacOsIntel64.encodeRegisters(new S(ints(5)), false));
        // lenient packing of float + int that the strict flags refuse
        assertEquals("1,2", enc(ParameterHelperMacOsIntel64.encodeRegisters(new S(new SingleFloat(), new Int32()), true)));
        assertEquals("2,2,7,2,9", enc(ParameterHelperMacOsIntel64.encodeRegisters(i16, true)));
        assertEquals("2,1,5,1,6", enc(ParameterHelperMacOsIntel64.encodeRegisters(two, false)));
        assertEquals("2,1,1", enc(ParameterHelperMacOsIntel64.encodeRegisters(two, true)));
        // A double union is encoded as one entry with tag 4 followed by the union object itself
        // (P).
        assertEquals("1,4,P", enc(ParameterHelperMacOsIntel64.encodeRegisters(new Union(new Parameter[]{new DoubleFloat()}), false)));

        Int32 i = new Int32(3);
        S s20 = new S(ints(5));
        // Same layout as the SPARC64 encoder: count, then 1/value for the Int32, 2 plus register
        // words for the 8-byte structure, and 5/20/P for the 20-byte one.
        Parameter[] enc = ParameterHelperMacOsIntel64.encodeParameters(new Parameter[]{i, two, s20});
        assertEquals("3,1,3,6,2,1,5,1,6,5,20,P", enc(enc));
        assertSame(s20, enc[11]);
        assertEquals("0", enc(ParameterHelperMacOsIntel64.encodeParameters(null)));
        // As on SPARC64, a null return is 4294967295; the 8-byte structure's words appear here as
        // tags only.
        assertEquals("3,4294967295,1,6,2,1,1,5,20", enc(ParameterHelperMacOsIntel64.encodeCall(null, new Parameter[]{i, two, s20})));
        // Return codes for register-returned structures: 12 for two integer words, 11 for two
        // float words, 10 for integer-then-float and 9 for float-then-integer.
        assertEquals("0,12", enc(ParameterHelperMacOsIntel64.encodeCall(i16, null)));
        assertEquals("0,11", enc(ParameterHelperMacOsIntel64.encodeCall(new S(new DoubleFloat(), new DoubleFloat()), null)));
        assertEquals("0,10", enc(ParameterHelperMacOsIntel64.encodeCall(new S(new Int64(), new DoubleFloat()), null)));
        assertEquals("0,9", enc(ParameterHelperMacOsIntel64.encodeCall(new S(new DoubleFloat(), new Int64()), null)));
        assertEquals("0,5,20", enc(ParameterHelperMacOsIntel64.encodeCall(s20, null)));
        assertEquals("0,1", enc(ParameterHelperMacOsIntel64.encodeCall(i, null)));
    }

    @Test
    public void platformSpecs() {
        Parameter ret = new DoubleFloat();
        Parameter[] params = {new Int32(), new S(new Int64(), new SingleFloat()), new PrimitiveArray(Int8.class, 3)};
        // The callback info is checked only for its size and for equality with PlatformBase, not
        // for its byte values.
        byte[] info = new Ppc64Platform().generateCallbackParametersInfo(ret, params);
        int len = 0;
        // The expected size is the sum of the aligned lengths of the prepared callback parameters.
        for (Parameter p : ParameterUtils.prepareCallbackParameters(ret, params)) len += p.getAlignedLength();
        assertEquals(len, info.length);
        assertArrayEquals(new PlatformBase().generateCallbackParametersInfo(ret, params), info);

        // Each row holds a platform object, its expected short library name and its expected file
        // name. The first two rows defer to System.mapLibraryName, so their file name depends on
        // the host OS.
        Object[][] specs = {
            {new PlatformBase(), "jniwrap64", System.mapLibraryName("jniwrap64")},
            {new DefaultPlatform(), "jniwrap", System.mapLibraryName("jniwrap")},
            {new MacX64Platform(), "jniwrap64", "libjniwrap64.dylib"},
            {new MacPpcPlatform(), "jniwrap_ppc", "libjniwrap_ppc.dylib"},
            {new LinuxPpcPlatform(), "jniwrap_ppc", "libjniwrap_ppc.so"},
            {new Ppc64Platform(), "jniwrap_ppc64", "libjniwrap_ppc64.so"},
            {new AixPpcPlatform(), "jniwrap_aix", "libjniwrap_aix.so"},
            {new SunOs64Platform(), "jniwrap_sunos64", "libjniwrap_sunos64.so"},
            {new SunOSSparcPlatformSupport(), "jniwrap_sparc", "libjniwrap_sparc.so"},
            {new SunOSSparc64PlatformSupport(), "jniwrap_sparc64", "libjniwrap_sparc64.so"},
            {new WindowsX64Platform(), "jniwrap64", "jniwrap64.dll"}};
        for (Object[] s : specs) {
            PlatformSpec p = (PlatformSpec) s[0];
            assertEquals(s[1], p.getNativeLibraryName());
            assertEquals(s[2], p.getFullNativeLibraryName());
        }
    }
}
