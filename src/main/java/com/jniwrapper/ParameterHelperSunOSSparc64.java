/*
 * Encodes native call arguments and return types for a 64-bit SPARC target as flat arrays of
 * Parameter objects. encodeParameters and encodeParameterTypes walk the argument list and ask the
 * inherited getParameterClass for each class code. A class-5 value (a structure or union) goes
 * through getRegisterWords, which splits a value of at most 16 bytes into tagged slots: tag 2 for
 * a 64-bit word, tag 1 for a packed word that fits an int, and tag 7 for a 32-bit floating half.
 * When that fails, the value is sent with its length instead, and getRegisterClass folds the same
 * tagging into a bit mask for return values of up to 32 bytes. Mixed structures go through
 * RegisterStructureHelper, and every path reads the inherited sizeCodes map that the static block
 * extends.
 */
package com.jniwrapper;

import java.util.LinkedList;
import java.util.List;

public class ParameterHelperSunOSSparc64 extends ParameterHelper
{

    /**
     * Public handles on the LongInt and BitField classes, the two types whose size codes the
     * static block below registers.
     */
    public static Class longIntClass = LongInt.class, bitFieldClass = BitField.class;

    /**
     * Runs once at class initialization, before any method here reads sizeCodes, a static map from
     * the parent, so these entries apply to every reader of it. LongInt gets code 2, which
     * addMemberSlots emits as a full 64-bit word. BitField gets -2, which has no case in
     * addMemberSlots, so a mixed structure holding one fails to encode. hasOnlyRegisterableParams
     * still accepts -2, since it rejects only -1, 3 and 4.
     */
    static
    {
        Integer val = new Integer(2);

        sizeCodes.put(LongInt.class, val);

        val = new Integer(-2);
        sizeCodes.put(BitField.class, val);

    }

    /**
     * Recursive check that no leaf, including structure members and array elements at any depth,
     * has size code -1, 3 or 4. Structures with floating codes therefore take the floating or
     * helper paths of the callers. An empty member list yields true.
     */
    private static boolean hasOnlyRegisterableParams(Parameter[] members)
    {
        for (int i = 0; i < members.length; i++)
        {
            if (members[i] instanceof Structure)
            {
                if (!hasOnlyRegisterableParams(((Structure) members[i]).getMembers()))
                {
                    return false;
                }
            } else if (members[i] instanceof PrimitiveArray)
            {
                if (!hasOnlyRegisterableParams(((PrimitiveArray) members[i]).toParameterArray()))
                {
                    return false;
                }
            } else
            {
                int sizeCode = getSizeCode(members[i], sizeCodes);

                if (sizeCode == -1 || sizeCode == 3 || sizeCode == 4)
                {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Mirror of hasOnlyRegisterableParams that demands every leaf have code 3 or 4, the codes
     * addMemberSlots emits as tag-7 halves. Callers reach it only after the registerable test
     * fails, so an empty list, which passes that test first, never gets here.
     */
    private static boolean hasOnlyFloatingParams(Parameter[] members)
    {
        for (int i = 0; i < members.length; i++)
        {
            if (members[i] instanceof Structure)
            {
                if (!hasOnlyFloatingParams(((Structure) members[i]).getMembers()))
                {
                    return false;
                }
            } else if (members[i] instanceof PrimitiveArray)
            {
                if (!hasOnlyFloatingParams(((PrimitiveArray) members[i]).toParameterArray()))
                {
                    return false;
                }
            } else
            {
                int sizeCode = getSizeCode(members[i], sizeCodes);

                if (sizeCode != 3 && sizeCode != 4)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns a list starting with an Int32 count, followed by a tag per slot: 2 for a 64-bit
     * word, 7 for a 32-bit floating half, or 1 from the helper. Unless omitValues is set, each tag
     * is followed by its value. Returns null for null, length 0, length over 16, a type that is
     * neither structure nor union, or a structure the helper cannot encode.
     */
    public static List getRegisterWords(Parameter param, boolean omitValues)
    {
        int len = (param == null) ? 0 : param.getLength();

        if (len <= 0 || len > 16)
        {
            return null;
        }

        if (param instanceof Structure)
        {
            Parameter[] members = ((Structure) param).getMembers();
            // Integer-only structure: its bytes are written into a zeroed 16-byte buffer and sent
            // as one or two tag-2 Int64 words. For example, a 12-byte structure gives parts [2, 2,
            // bytes 0-7, 2, bytes 8-15], where the first 2 is the count and the last four bytes
            // are zero padding.
            if (hasOnlyRegisterableParams(members))
            {
                byte[] buff = new byte[16];
                param.write(buff, 0);

                // count is added to the list before its value is final; the list holds this same
                // object, so setValue below changes the emitted count.
                Int32 count = new Int32(1); // one word so far
                List parts = new LinkedList();
                parts.add(count);
                parts.add(new Int32(2));

                if (!omitValues)
                {
                    Int64 membervalue = new Int64();
                    membervalue.read(buff, 0);
                    parts.add(membervalue);
                }

                // Lengths 9 to 16 need the second word; len is at most 16 here, so two words
                // always cover it.
                if (len > 8)
                {
                    count.setValue(2);
                    parts.add(new Int32(2));
                    if (!omitValues)
                    {
                        Int64 membervalue = new Int64();
                        membervalue.read(buff, 8);
                        parts.add(membervalue);
                    }
                }

                return parts;
            } else
            {
                // All-floating structure: one tag-7 Int32 per 4 bytes, so a 12-byte structure of
                // three floats gives count 3 and three tag-value pairs read at offsets 0, 4 and 8.
                if (hasOnlyFloatingParams(members))
                {
                    byte[] buff = Parameter.toByteArray(param);
                    Int32 count = new Int32(0);
                    List parts = new LinkedList();
                    parts.add(count);
                    int slots = 0;

                    for (int i = 0; i < len; i += 4)
                    {
                        slots++;
                        count.setValue(slots);
                        parts.add(new Int32(7));

                        if (!omitValues)
                        {
                            Int32 membervalue = new Int32();
                            membervalue.read(buff, i);
                            parts.add(membervalue);
                        }
                    }

                    return parts;
                } else
                {
                    // Mixed structure: the helper places members in slots within 16 bytes. A size
                    // code it cannot place makes encode return false and this method return null,
                    // and the callers then send the value with its length instead.
                    RegisterStructureHelper helper = new RegisterStructureHelper((Structure) param, 16, omitValues);

                    if (helper.encode())
                    {
                        return helper.getWords();
                    } else
                    {
                        return null;
                    }
                }
            }
        } else if (param instanceof Union)
        {
            if (param.getLength() > 32)
            {
                return null;
            }


            // The buffer is larger than any length that reaches here. A 12-byte union gives count
            // 12/8 + 1 = 2 and reads bytes 0-7 and 8-15, with bytes past the union left zero.
            byte[] buff = new byte[32];
            param.write(buff, 0);

            Int32 count = new Int32(param.getLength() / 8 + (param.getLength() % 8 > 0 ? 1 : 0));
            List parts = new LinkedList();

            parts.add(count);

            for (int i = 0; i < param.getLength(); i += 8)
            {
                parts.add(new Int32(2));
                if (!omitValues)
                {
                    Int64 membervalue = new Int64();
                    membervalue.read(buff, i);
                    parts.add(membervalue);
                }
            }

            return parts;
        } else
        {
            return null;
        }
    }

    /**
     * Returns a bit mask describing the registers used for a structure or union
     * of up to 32 bytes, 5 for a larger structure or union and 0 otherwise.
     */
    public static int getRegisterClass(Parameter param)
    {
        int len = (param == null) ? 0 : param.getLength();

        // Oversized or empty aggregates get class 5, which encodeParameterTypes emits together
        // with the length; a null or empty non-aggregate gets 0.
        if (len <= 0 || len > 32)
        {
            return (param instanceof Structure || param instanceof Union) ? 0x5 : 0;
        }

        if (param instanceof Structure)
        {
            Parameter[] members = ((Structure) param).getMembers();
            if (hasOnlyRegisterableParams(members))
            {
                // Bit layout: 0x08 marks a register result, and each 8-byte word n (0 to 3) sets
                // 0x10, 0x20, 0x40 or 0x80 shifted left by 4n. The bits stand for an integer word,
                // two floating halves, an integer then a float, and any other pair. A 20-byte
                // integer-only structure thus gives 0x18 | 0x100 | 0x1000 = 0x1118.
                int rval = 0x18;
                if (len <= 8)
                {
                    return rval;
                }

                rval |= 0x100;
                if (len <= 16)
                {
                    return rval;
                }

                rval |= 0x1000;
                if (len <= 24)
                {
                    return rval;
                }

                rval |= 0x10000;
                if (len <= 32)
                {
                    return rval;
                }

                return 0;
            } else
            {
                if (hasOnlyFloatingParams(members))
                {
                    // All-floating structures set the two-halves bit of each word, so 16 bytes of
                    // floats give 0x28 | 0x200 = 0x228.
                    int rval = 0x28;
                    if (len <= 8)
                    {
                        return rval;
                    }

                    rval |= 0x200;
                    if (len <= 16)
                    {
                        return rval;
                    }

                    rval |= 0x2000;
                    if (len <= 24)
                    {
                        return rval;
                    }

                    rval |= 0x20000;
                    if (len <= 32)
                    {
                        return rval;
                    }

                    return 0;

                } else
                {
                    // omitValues is true, so words holds the count at index 0 followed only by
                    // tags. getSlotCount equals the number of tags, and i walks them starting at
                    // index 1.
                    RegisterStructureHelper helper = new RegisterStructureHelper((Structure) param, 32, true);

                    if (helper.encode())
                    {
                        int rval = 0x08;
                        int slots = helper.getSlotCount();
                        int i = 1;

                        // Each of the four blocks classifies one 8-byte word from the next one or
                        // two tags. A tag 2, or a tag 1 followed by another 1, consumes one tag;
                        // the pairs 7-7 and 1-7 and any other pair consume two. Past the last tag,
                        // val2 defaults to 1, so a lone trailing tag 1 counts as an integer word.
                        // Tags [7, 7, 2] give 0x08 | 0x20 | 0x100 = 0x128.
                        if (i <= slots)
                        {
                            int val = ((Int32) helper.getWords().get(i)).getValue();
                            int val2 = ((i < slots) ? ((Int32) helper.getWords().get(i + 1)).getValue() : 1);

                            if (val == 2 || (val == 1 && val2 == 1))
                            {
                                rval |= 0x10;
                                i += 1;
                            } else if (val == 7 && val2 == 7)
                            {
                                rval |= 0x20;
                                i += 2;
                            } else if (val == 1 && val2 == 7)
                            {
                                rval |= 0x40;
                                i += 2;
                            } else
                            {
                                rval |= 0x80;
                                i += 2;
                            }
                        }

                        // Same rules for the second word, in the 0x100 to 0x800 bits.
                        if (i <= slots)
                        {
                            int val = ((Int32) helper.getWords().get(i)).getValue();
                            int val2 = ((i < slots) ? ((Int32) helper.getWords().get(i + 1)).getValue() : 1);

                            if (val == 2 || (val == 1 && val2 == 1))
                            {
                                rval |= 0x100;
                                i += 1;
                            } else if (val == 7 && val2 == 7)
                            {
                                rval |= 0x200;
                                i += 2;
                            } else if (val == 1 && val2 == 7)
                            {
                                rval |= 0x400;
                                i += 2;
                            } else
                            {
                                rval |= 0x800;
                                i += 2;
                            }
                        }

                        // Third word, in the 0x1000 to 0x8000 bits.
                        if (i <= slots)
                        {
                            int val = ((Int32) helper.getWords().get(i)).getValue();
                            int val2 = ((i < slots) ? ((Int32) helper.getWords().get(i + 1)).getValue() : 1);

                            if (val == 2 || (val == 1 && val2 == 1))
                            {
                                rval |= 0x1000;
                                i += 1;
                            } else if (val == 7 && val2 == 7)
                            {
                                rval |= 0x2000;
                                i += 2;
                            } else if (val == 1 && val2 == 7)
                            {
                                rval |= 0x4000;
                                i += 2;
                            } else
                            {
                                rval |= 0x8000;
                                i += 2;
                            }
                        }

                        // Fourth and last word; any tags left after it do not affect the mask.
                        if (i <= slots)
                        {
                            int val = ((Int32) helper.getWords().get(i)).getValue();
                            int val2 = ((i < slots) ? ((Int32) helper.getWords().get(i + 1)).getValue() : 1);

                            if (val == 2 || (val == 1 && val2 == 1))
                            {
                                rval |= 0x10000;
                                i += 1;
                            } else if (val == 7 && val2 == 7)
                            {
                                rval |= 0x20000;
                                i += 2;
                            } else if (val == 1 && val2 == 7)
                            {
                                rval |= 0x40000;
                                i += 2;
                            } else
                            {
                                rval |= 0x80000;
                                i += 2;
                            }
                        }

                        return rval;
                    } else
                    {
                        return 0;
                    }
                }
            }
        } else if (param instanceof Union)
        {
            // Unions are classed as integer words whatever their members: 0x18, then 0x100, 0x1000
            // and 0x10000 as the length passes 8, 16 and 24 bytes.
            int rval = 0x18;

            if (len <= 8)
            {
                return rval;
            }

            rval |= 0x100;
            if (len <= 16)
            {
                return rval;
            }

            rval |= 0x1000;
            if (len <= 24)
            {
                return rval;
            }

            rval |= 0x10000;
            if (len <= 32)
            {
                return rval;
            }

            return 0;

        } else
        {
            return 0;
        }

    }

    /**
     * Flattens arguments into one array: a UInt32 count, then for each argument its UInt32 class
     * followed by its data. A class-5 argument that getRegisterWords can split becomes 6 followed
     * by the word count and tag-value words. Otherwise it becomes 5, its byte length and the
     * Parameter itself. Every other class is followed by just the Parameter. With params null, the
     * result is the single UInt32 0.
     */
    public static Parameter[] encodeParameters(Parameter[] params)
    {
        List parts = new LinkedList();

        if (params == null)
        {
            parts.add(new UInt32(0)); // no parameters supplied
        } else
        {
            int n = params.length;

            parts.add(new UInt32(n)); // parameters are supplied; we should pass all of them

            for (int i = 0; i < n; i++)
            {
                Parameter param = params[i];
                int rclass = getParameterClass(param);
                if (rclass == 5)
                {
                    List words = getRegisterWords(param, false);
                    if (words != null)
                    {
                        parts.add(new UInt32(6));
                        parts.addAll(words);
                    } else
                    {
                        // Aggregates over 16 bytes, or ones the helper cannot encode, carry their
                        // byte size ahead of the Parameter.
                        int len = param.getLength();
                        parts.add(new UInt32(rclass));
                        parts.add(new UInt32(len));
                        parts.add(param);
                    }
                } else
                {
                    parts.add(new UInt32(rclass));
                    parts.add(param);
                }
            }
        }

        Parameter[] result = new Parameter[parts.size()];
        parts.toArray(result);
        return result;
    }

    /**
     * Describes the return value and the parameter classes, without parameter values.
     */
    public static Parameter[] encodeParameterTypes(Parameter returnValue, Parameter[] params)
    {
        List parts = new LinkedList();
        int n = (params == null) ? 0 : params.length;

        // The leading count covers parameters only; a return descriptor always follows it, whether
        // or not a return value is given.
        parts.add(new UInt32(n));

        if (returnValue != null)
        {
            int rclass = getRegisterClass(returnValue);
            // A class of 0 means getRegisterClass found no register form, as for a non-aggregate
            // or a mixed structure the helper rejects, so the inherited parameter class is sent
            // instead.
            if (rclass == 0)
            {
                int paramClass = getParameterClass(returnValue);
                parts.add(new UInt32(paramClass));
            } else if (rclass == 5)
            {
                parts.add(new UInt32(rclass));
                int len = returnValue.getLength();
                parts.add(new UInt32(len));
            } else if ((rclass & 8) != 0)
            {
                parts.add(new UInt32(8));
                parts.add(new UInt32(rclass));
            } else
            {
                parts.add(new UInt32(rclass));
            }
        } else
        {
            parts.add(new UInt32(-1L)); // no return value
        }

        for (int i = 0; i < n; i++)
        {
            Parameter param = params[i];
            int rclass = getParameterClass(param);
            if (rclass == 5)
            {
                // omitValues is true, so only the tags are emitted, matching the values
                // encodeParameters sends.
                List words = getRegisterWords(param, true);
                if (words != null)
                {
                    parts.add(new UInt32(6));
                    parts.addAll(words);
                } else
                {
                    // Same form as in encodeParameters, minus the Parameter itself.
                    int len = param.getLength();
                    parts.add(new UInt32(rclass));
                    parts.add(new UInt32(len));
                }
            } else
            {
                parts.add(new UInt32(rclass));
            }
        }

        Parameter[] result = new Parameter[parts.size()];
        parts.toArray(result);
        return result;
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError with the same
     * message, so callers need no try block.
     */
    public static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Shared state for slot encoders: the members to encode, the words list that encode fills, and
     * limits derived from a byte length.
     */
    private abstract static class RegisterHelper
    {
        public Parameter[] members;
        public int maxWords;
        public int maxHalfWords;

        public boolean omitValues;

        /**
         * Grows on every encode call and is never cleared, so each helper instance is encoded once
         * and its list read afterwards.
         */
        public List words = new LinkedList();
        public int position = 0;
        public int wordOffset = 0;

        public RegisterHelper(Parameter[] members, int maxLength, boolean omitValues)
        {
            this.members = members;
            // Example: maxLength 16 gives 2 words of 8 bytes and 4 halves of 4; maxLength 32 gives
            // 4 and 8.
            this.maxWords = maxLength / 8;
            this.maxHalfWords = maxLength / 4;
            this.omitValues = omitValues;
        }

        public List getWords()
        {
            return words;
        }
    }

    /**
     * Splits a structure that mixes integer and floating members into tagged slots, with one
     * addMemberSlots call per member. Adjacent code-1 members that fit together share a slot.
     */
    private static class RegisterStructureHelper extends RegisterHelper
    {
        private int memberIndex;
        private int slotCount;

        public RegisterStructureHelper(Structure struct, int maxLength, boolean omitValues)
        {
            super(struct.getMembers(), maxLength, omitValues);
            // convert array to set of elements
            int actualLength = 0;
            // First pass counts the flattened length: each PrimitiveArray counts as its element
            // count, anything else as one. For members {Int32, 3-element array} that is 4, so a
            // 4-entry array replaces members.
            for (int i = 0; i < members.length; i++)
            {
                if (members[i] instanceof PrimitiveArray)
                {
                    actualLength += ((PrimitiveArray) members[i]).getElementCount();
                } else
                {
                    actualLength++;
                }
            }
            // Expansion happens only when the count grows. When it does not, as with a lone
            // one-element array, array members stay in place and go to getSizeCode as they are.
            if (actualLength > members.length)
            {
                Parameter[] expandedParams = new Parameter[actualLength];
                int idx = 0;
                for (int i = 0; i < members.length; i++)
                {
                    if (members[i] instanceof PrimitiveArray)
                    {
                        PrimitiveArray array = (PrimitiveArray) members[i];
                        for (int j = 0; j < array.getElementCount(); j++)
                        {
                            expandedParams[idx++] = array.getElement(j);
                        }
                    } else
                    {
                        // Nested structures are kept whole; only arrays at this level are
                        // expanded.
                        expandedParams[idx++] = members[i];
                    }
                }
                members = expandedParams;
            }
        }

        /**
         * Emits the slot tags, and the values unless omitValues is set, for members[memberIndex].
         * It returns false for any size code without a case, which makes encode fail. Code 1 may
         * consume several members and leaves memberIndex on the last one packed, so encode's loop
         * resumes after it.
         */
        private boolean addMemberSlots()
        {
            int n = members.length;

            switch (getSizeCode(members[memberIndex], sizeCodes))
            {
                // Codes 2, 0 and -1 fill a whole word: tag 2, with the member Parameter itself as
                // the value.
                case 2:
                case 0:
                case -1:
                    position++;
                    wordOffset++;

                    words.add(new Int32(2));

                    if (!omitValues)
                    {
                        words.add(members[memberIndex]);
                    }
                    slotCount++;
                    break;
                case 1:
                    position++;
                    wordOffset++;
                    // Consecutive code-1 members are packed into one buffer of getLongLength
                    // bytes, each copied at its running offset i.
                    int wordSize = PlatformContext.getLongLength();
                    byte[] buff = new byte[wordSize];
                    int i = 0;
                    while (i < wordSize)
                    {
                        if (!omitValues)
                        {
                            byte[] buff2 = Parameter.toByteArray(members[memberIndex]);
                            System.arraycopy(buff2, 0, buff, i, buff2.length);
                        }
                        i += members[memberIndex].getLength();

                        // Packing stops at the last member, at a member with another code, or when
                        // the next one would overrun the word. memberIndex advances only after
                        // both checks pass.
                        if (memberIndex + 1 == n || getSizeCode(members[memberIndex + 1], sizeCodes) != 1)
                        {
                            break;
                        }

                        if ((i + members[memberIndex + 1].getLength()) > wordSize)
                        {
                            break;
                        }

                        memberIndex++;
                    }

                    // The packed byte count, not the values, picks the tag, so the choice is the
                    // same with omitValues. With getLongLength 8 and getIntLength 4, two 2-byte
                    // members give i = 4 and a tag-1 Int32, while three give i = 6 and a tag-2
                    // Int64 read from the whole buffer.
                    if (i > PlatformContext.getIntLength())
                    {
                        words.add(new Int32(2));
                        if (!omitValues)
                        {
                            Int64 membervalue = new Int64();
                            membervalue.read(buff, 0);
                            words.add(membervalue);
                        }
                        wordOffset += 1;
                    } else
                    {
                        words.add(new Int32(1));
                        if (!omitValues)
                        {
                            Int32 membervalue = new Int32();
                            membervalue.read(buff, 0);
                            words.add(membervalue);
                        }
                    }
                    slotCount++;
                    break;
                // Code 3 is one floating half: tag 7 and an Int32 read from the member's first
                // four bytes, counted as one slot.
                case 3:
                    words.add(new Int32(7));
                    if (!omitValues)
                    {
                        byte[] buff2 = Parameter.toByteArray(members[memberIndex]);
                        Int32 membervalue = new Int32();
                        membervalue.read(buff2, 0);
                        words.add(membervalue);
                    }

                    wordOffset++;
                    slotCount++;
                    break;
                // Code 4 fills two halves: tags 7 and 7 for bytes 0-3 and 4-7 of the member. It
                // counts as two slots, so getSlotCount stays equal to the number of tags.
                case 4:
                    byte[] buff2 = Parameter.toByteArray(members[memberIndex]);

                    words.add(new Int32(7));
                    if (!omitValues)
                    {
                        Int32 membervalue = new Int32();
                        membervalue.read(buff2, 0);
                        words.add(membervalue);
                    }

                    words.add(new Int32(7));

                    if (!omitValues)
                    {
                        Int32 membervalue = new Int32();
                        membervalue.read(buff2, 4);
                        words.add(membervalue);
                    }

                    wordOffset += 2;
                    slotCount += 2;
                    break;
                default:
                    return false;
            }

            return true;
        }

        /**
         * Resets the counters, puts a placeholder Int32 at the head of words and fills it with
         * slotCount once every member is placed. A false result leaves a partial list;
         * getRegisterWords and getRegisterClass then return null or 0 without reading it.
         */
        public boolean encode()
        {
            slotCount = 0;
            position = 0;
            wordOffset = 0;
            Int32 size = new Int32();
            words.add(size);

            // memberIndex is a field so that addMemberSlots can advance it while packing code-1
            // members.
            for (memberIndex = 0; memberIndex < members.length; memberIndex++)
            {
                if (!addMemberSlots())
                {
                    return false;
                }
            }

            size.setValue(slotCount);

            return true;
        }

        public int getSlotCount()
        {
            return slotCount;
        }
    }
}
