/*
 * Builds the flat lists that describe a native call. encodeCall emits the argument count, a result
 * code and one type code per argument. encodeParameters emits the count and, per argument, its
 * class code followed by the value. Structures and unions of class 5 are first offered to
 * encodeRegisters, whose helpers try to split them into at most two register entries. On success
 * the argument becomes code 6 plus that entry list; otherwise it becomes code 5, its byte length
 * and its value.
 */
package com.jniwrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ParameterHelperMacOsIntel64 extends ParameterHelper {

   public static Class longIntClass = LongInt.class;
   public static Class bitFieldClass = BitField.class;
   public static Class charClass = Char.class;
   public static Class int8Class = Int8.class;
   public static Class uInt8Class = UInt8.class;
   public static Class int16Class = Int16.class;
   public static Class uInt16Class = UInt16.class;
   public static Class wideCharClass = WideChar.class;
   public static Class shortIntClass = ShortInt.class;
   public static Class uShortIntClass = UShortInt.class;
   public static Class abstractFloatClass = AbstractFloat.class;
   public static Class entryBaseClass = AbstractInteger.class;

   static {
      // Adds LongInt to the inherited sizeCodes table under code 2, which both register helpers
      // treat as a whole integer entry.
      Integer baseCode = new Integer(2);
      sizeCodes.put(LongInt.class, baseCode);
   }

   public static final Map STYPES_MAPPING = new HashMap();
   static {
      // putAll copies sizeCodes as it stands at class initialisation, after LongInt was added, so
      // later changes to sizeCodes are not seen here.
      STYPES_MAPPING.putAll(sizeCodes);

      Integer stypeCode = new Integer(-2);
      // BitField's -2 makes addMember emit raw bytes; codes 7 and 8 below are handled by addMember
      // like code 1 and by classifyMember as integer.
      STYPES_MAPPING.put(BitField.class, stypeCode);

      stypeCode = new Integer(7);
      STYPES_MAPPING.put(Char.class, stypeCode);
      STYPES_MAPPING.put(Int8.class, stypeCode);
      STYPES_MAPPING.put(UInt8.class, stypeCode);

      stypeCode = new Integer(8);
      STYPES_MAPPING.put(Int16.class, stypeCode);
      STYPES_MAPPING.put(UInt16.class, stypeCode);
      STYPES_MAPPING.put(WideChar.class, stypeCode);
      STYPES_MAPPING.put(ShortInt.class, stypeCode);
      STYPES_MAPPING.put(UShortInt.class, stypeCode);
   }

   /**
    * Recurses into nested structures and arrays; a leaf fails if its sizeCodes code is -1, 3 or 4,
    * and an empty list passes.
    */
   private static boolean isAllIntegral(Parameter[] members) {
      for (int i = 0; i < members.length; i++) {
         if (members[i] instanceof Structure) {
            if (!isAllIntegral(((Structure)members[i]).getMembers()))
               return false;
         }
         else if (members[i] instanceof PrimitiveArray) {
            if (!isAllIntegral(((PrimitiveArray)members[i]).toParameterArray()))
               return false;
         }
         else {
            int memberType = getSizeCode(members[i], sizeCodes);
            if (memberType == -1 || memberType == 3 || memberType == 4)
               return false;
         }
      }
      return true;
   }

   /**
    * Passes only if every leaf has code 3 or 4; an empty list passes.
    */
   private static boolean isAllFloating(Parameter[] members) {
      for (int i = 0; i < members.length; i++) {
         if (members[i] instanceof Structure) {
            if (!isAllFloating(((Structure)members[i]).getMembers()))
               return false;
         }
         else if (members[i] instanceof PrimitiveArray) {
            if (!isAllFloating(((PrimitiveArray)members[i]).toParameterArray()))
               return false;
         }
         else {
            int memberType = getSizeCode(members[i], sizeCodes);
            if (memberType != 3 && memberType != 4)
               return false;
         }
      }
      return true;
   }

   /**
    * Returns null unless the length is 1 to 16 and a multiple of 4 (12 passes, 6 fails), and for
    * anything that is neither Structure nor Union. The list starts with an entry count followed by
    * code/value pairs; sizeOnly makes the helpers leave out the values.
    */
   public static List encodeRegisters(Parameter arg, boolean sizeOnly) {
      int argSize = arg == null ? 0 : arg.getLength();
      if (argSize <= 0 || argSize > 16 || (argSize % 4 != 0))
         return null;
      List returnedList = null;

      if (arg instanceof Structure) {
         if (argSize == 16 && isAllIntegral(((Structure)arg).getMembers())) {
            // A 16-byte all-integer structure is split into two 8-byte halves, giving [2, code 2,
            // first half, code 2, second half].
            byte[] bytes = Parameter.toByteArray(arg);
            Int64 firstHalf = new Int64();
            firstHalf.read(bytes, 0);
            Int64 secondHalf = new Int64();
            secondHalf.read(bytes, 8);

            List registers = new LinkedList();
            registers.add(new Int32(2));
            registers.add(new Int32(2));
            registers.add(firstHalf);
            registers.add(new Int32(2));
            registers.add(secondHalf);
            returnedList = registers;
         }
         else if (argSize == 16 && isAllFloating(((Structure)arg).getMembers())) {
            byte[] bytes = Parameter.toByteArray(arg);
            Int64 firstHalf = new Int64();
            firstHalf.read(bytes, 0);
            Int64 secondHalf = new Int64();
            secondHalf.read(bytes, 8);

            List registers = new LinkedList();
            registers.add(new Int32(2));
            registers.add(new Int32(4));
            registers.add(firstHalf);
            registers.add(new Int32(4));
            registers.add(secondHalf);
            returnedList = registers;
         }
         else {
            // at most two registers may be used
            RegisterStructureHelper helper = new RegisterStructureHelper(
             (Structure)arg, 2, sizeOnly);
            // buildRegisters fails on an unsupported code, on pending bytes over 8, or on more
            // than two slots; the partial list is then dropped.
            returnedList = helper.buildRegisters() ? helper.getRegisters() : null;
         }
      }
      else if (arg instanceof Union) {
         RegisterUnionHelper helper = new RegisterUnionHelper(
          (Union)arg, 2, sizeOnly);
         returnedList = helper.addMembers() ? helper.getRegisters() : null;
      }

      return returnedList;
   }

   /**
    * Returns 0 when the result is not returned in registers: empty, null, over 16 bytes, not an
    * aggregate, or rejected by a helper. There is no multiple-of-4 check here, and each successful
    * path includes bit 8.
    */
   public static int getRegisterFlags(Parameter arg) {
     int byteLen = arg == null ? 0 : arg.getLength();
     if (byteLen <= 0 || byteLen > 16)
        return 0;
     int flags = 0;

     if (arg instanceof Structure) {
        if (byteLen == 16 && isAllIntegral(((Structure)arg).getMembers())) {
           // 136 is 0x80 | 8 and 72 is 0x40 | 8, the same bits the helper path sets for two
           // integer or two SSE slots.
           flags = 136;
        }
        else if (byteLen == 16 && isAllFloating(((Structure)arg).getMembers())) {
           flags = 72;
        }
        else {
           RegisterStructureHelper helper = new RegisterStructureHelper(
             (Structure)arg, 2, false);
           // Strict mode fails a code-3 member followed by a code 1, 7 or 8 member instead of
           // packing the pair, so such results get 0.
           helper.setStrict(true);
           boolean argOk = helper.buildRegisters();
           int intSlots = helper.getIntSlots();
           int sseSlots = helper.getSseSlots();
           if (argOk) {
              flags = 8;
              if (intSlots > 0 && sseSlots > 0){
                 // Index 0 is the count slot, so index 1 is the first entry's code: 0x10 when that
                 // entry is code 4, else 0x20.
                 if (((Int32)helper.getRegisters().get(1)).getValue() == 4)
                    flags |= 0x10;
                 else
                    flags |= 0x20;
              }
              else if (sseSlots > 0) {
                 // One slot gives 1 or 4 and two give 64 or 128; for example, a lone code-4 member
                 // gives 8 | 1 = 9.
                 flags |= sseSlots == 2 ? 64 : 1;
              }
              else if (intSlots > 0) {
                 flags |= intSlots == 2 ? 128 : 4;
              }
           }
        }
     }
     else if (arg instanceof Union) {
        RegisterUnionHelper helper = new RegisterUnionHelper(
         (Union)arg, 2, false);
        boolean argOk = helper.addMembers();
        int intSlots = helper.getIntSlots();
        int sseSlots = helper.getSseSlots();
        if (argOk) {
           flags = 8;
           // Union slot counts are per member: over 8 bytes, more than one integer slot gives
           // 0x80, then more than one SSE slot gives 0x40.
           if (arg.getLength() > 8) {
              if (intSlots > 1) {
                 flags |= 0x80;
              }
              else if (sseSlots > 1) {
                 flags |= 0x40;
              }
              else if (intSlots > 0) {
                 flags |= 0x20;
              }
              else {
                 flags |= 0x10;
              }
           }
           else {
              flags |= intSlots > 0 ?
                       4 : 1;
           }
        }
     }
     return flags;
   }

   /**
    * A null array yields just [0]. An argument of class k other than 5 contributes [k, arg]. A
    * register-passable aggregate contributes 6 plus the full encodeRegisters list with values.
    */
   public static Parameter [] encodeParameters(Parameter [] args) {
      List list = new LinkedList();
      if (args == null) {
         list.add(new UInt32(0L));
      }
      else {
         int n = args.length;
         list.add(new UInt32(n));
         for (int i = 0; i < n; i++) {
            Parameter arg = args[i];
            int type = getParameterClass(arg);
            if (type == 5) {
               List registers = encodeRegisters(arg, false);
               if (registers != null) {
                  list.add(new UInt32(6L));
                  list.addAll(registers);
               }
               else {
                  int byteSize = arg.getLength();
                  list.add(new UInt32(type));
                  list.add(new UInt32(byteSize));
                  list.add(arg);
               }
            }
            else {
               list.add(new UInt32(type));
               list.add(arg);
            }
         }
      }
      int size = list.size();
      Parameter [] result = new Parameter[size];
      list.toArray(result);

      return result;
   }

   /**
    * Mirrors encodeParameters without values: register entries come from encodeRegisters with
    * sizeOnly set, so only their count and codes appear. A missing result is written as -1.
    */
   public static Parameter[] encodeCall(Parameter resultDecl, Parameter [] args) {
      List list = new LinkedList();

      int n = args == null ? 0 : args.length;
      list.add(new UInt32(n));

      if (resultDecl != null) {
         // Nonzero flags map by their highest 0x80/0x40/0x20/0x10 bit, so 136 becomes 12 and 72
         // becomes 11. Flags with none of those bits (8 | 4, 8 | 1) are written unchanged, and 0
         // falls back to the parameter class.
         int type = getRegisterFlags(resultDecl);
         if (type == 0)
            type = getParameterClass(resultDecl);
         else {
            // map register flags to the return type code
            if ((type & 0x80) != 0)
               type = 12;
            else if ((type & 0x40) != 0)
               type = 11;
            else if ((type & 0x20) != 0)
               type = 10;
            else if ((type & 0x10) != 0)
               type = 9;
         }
         list.add(new UInt32(type));
         if (type == 5) {
            int byteSize = resultDecl.getLength();
            list.add(new UInt32(byteSize));
         }
      }
      else
         list.add(new UInt32(-1L));

      for (int i = 0; i < n; i++) {
         Parameter arg = args[i];
         int type = getParameterClass(arg);
         if (type == 5) {
            List registers = encodeRegisters(arg, true);
            if (registers != null) {
               list.add(new UInt32(6L));
               list.addAll(registers);
            }
            else {
               int byteSize = arg.getLength();
               list.add(new UInt32(type));
               list.add(new UInt32(byteSize));
            }
         }
         else {
            list.add(new UInt32(type));
         }
      }

      int size = list.size();
      Parameter [] result = new Parameter[size];
      list.toArray(result);

      return result;
   }

   public static Class classForName(String className) {
      try {
         // The ClassNotFoundException is not attached as a cause; only its message is kept.
         return Class.forName(className);
      }
      catch (ClassNotFoundException cnfe) {
         throw new NoClassDefFoundError(cnfe.getMessage());
      }
   }

   /**
    * Packs a structure's members, in order, into at most maxRegisters slots. ci is the member
    * cursor shared with addMember, which may advance it to consume a pair or a bit-field run. size
    * counts bytes pending in a partly filled integer slot, and mRegSlots counts entries written.
    */
   private static class RegisterStructureHelper extends RegisterHelper {
      private int ci;
      private int mRegSlots;
      private int size;
      private boolean strict = false;

      public void setStrict(boolean strict) {
         this.strict = strict;
      }

      public RegisterStructureHelper(Structure struct,
                                     int maxRegisters, boolean sizeOnly) {
         // Array elements are classified one by one: {Int8, 3-element array} becomes four members.
         // Flattening happens only when the element total exceeds the member count.
         super(struct.getMembers(), maxRegisters, sizeOnly);
         int count = 0;
         for (int i = 0; i < members.length; i++) {
            if (members[i] instanceof PrimitiveArray) {
               count += ((PrimitiveArray)members[i]).getElementCount();
            }
            else {
               count++;
            }
         }
         if (count > members.length) {
            Parameter [] newMembers = new Parameter[count];
            int index = 0;
            for (int i = 0; i < members.length; i++) {
               if (members[i] instanceof PrimitiveArray) {
                  PrimitiveArray array = (PrimitiveArray)members[i];
                  for (int j = 0; j < array.getElementCount(); j++) {
                     newMembers[index++] = array.getElement(j);
                  }
               }
               else {
                  newMembers[index++] = members[i];
               }
            }
            members = newMembers;
         }
      }

      /**
       * Codes 1, 7 and 8 accumulate in size as a partial integer slot; codes -1, 0, 2 and 4 need
       * nothing pending.
       */
      private boolean addMember() {
         int memberCount = members.length;
         int mType =
            getSizeCode(members[ci], STYPES_MAPPING);

         switch (mType) {
            case -2:
               // consecutive bit fields are stored as one run of bytes
               while (ci + 1 < memberCount &&
                      members[ci + 1] instanceof BitField)
                  ci++;
               // ci now sits on the last consecutive BitField, and only its bytes are emitted, as
               // one code-7 entry per byte. Reaching 8 with the pending size closes a slot and
               // carries the rest: size 6 plus 4 bytes counts a slot and leaves 2.
               byte [] byteArray = ((BitField)members[ci]).getBits().getBytes();
               int n = byteArray.length;
               for (int i = 0; i < n; i++) {
                  registers.add(new Int32(7));
                  if (!sizeOnly)
                     registers.add(new Int8(byteArray[i]));
                  mRegSlots++;
               }
               if (n + size >= 8) {
                  intSlots++;
                  size = n + size - 8;
               }
               break;
            case -1:
            case 0:
            case 2:
               if (size != 0)
                  return false;
               intSlots++;
               registers.add(new Int32(2));
               if (!sizeOnly)
                  registers.add(members[ci]);
               mRegSlots++;
               break;
            case 1:
            case 7:
            case 8:
               // With nothing pending and a code-3 successor, both members are written into one
               // 8-byte image (offsets 0 and 4) and sent as a code-2 Int64. ci is advanced so the
               // pair is a single entry.
               if (size == 0 && ci + 1 < memberCount && size < 8 &&
                   getSizeCode(members[ci + 1], STYPES_MAPPING) == 3) {
                  registers.add(new Int32(2));
                  if (!sizeOnly) {
                     byte [] bytes = new byte[8];
                     members[ci].write(bytes, 0);
                     members[ci + 1].write(bytes, 4);
                     Int64 i64 = new Int64();
                     i64.read(bytes, 0);
                     registers.add(i64);
                  }
                  ci++;
                  sseSlots++;
                  mRegSlots++;
                  return true;
               }
               else {
                  size += members[ci].getLength();
                  registers.add(new Int32(mType));
                  if (!sizeOnly)
                     registers.add(members[ci]);
                  mRegSlots++;
               }
               break;
            case 3:
               // Pending bytes are closed into an integer slot first. A following 1/7/8 member
               // gives a code-2 Int64 image, a following code-3 member gives a code-4 DoubleFloat
               // image, and anything else fails.
               if (ci + 1 < memberCount) {
                  switch (getSizeCode(members[ci + 1], STYPES_MAPPING)) {
                     case 1:
                     case 7:
                     case 8:
                        if (strict)
                           return false;
                        if (size != 0) {
                           size = 0;
                           intSlots++;
                        }
                        registers.add(new Int32(2));
                        if (!sizeOnly) {
                           byte [] bytes = new byte[8];
                           members[ci].write(bytes, 0);
                           members[ci + 1].write(bytes, 4);
                           Int64 i64 = new Int64();
                           i64.read(bytes, 0);
                           registers.add(i64);
                        }
                        ci++;
                        sseSlots++;
                        mRegSlots++;
                        return true;
                     case 3:
                        if (size != 0) {
                           size = 0;
                           intSlots++;
                        }
                        registers.add(new Int32(4));
                        if (!sizeOnly) {
                           byte [] bytes = new byte[8];
                           members[ci].write(bytes, 0);
                           members[ci + 1].write(bytes, 4);
                           DoubleFloat df = new DoubleFloat();
                           df.read(bytes, 0);
                           registers.add(df);
                        }
                        ci++;
                        sseSlots++;
                        mRegSlots++;
                        return true;
                     default:
                        return false;
                  }
               }
               else if (size > 0 && size <= 4) {
                  size +=members[ci].getLength();
                  registers.add(new Int32(1));
                  if (!sizeOnly)
                     registers.add(members[ci]);
                  mRegSlots++;
               }
               else {
                  intSlots += size > 0 ? 1 : 0;
                  size = 0;
                  sseSlots++;
                  registers.add(new Int32(mType));
                  if (!sizeOnly)
                     registers.add(members[ci]);
                  mRegSlots++;
               }
               break;
            case 4:
               if (size != 0)
                  return false;
               registers.add(new Int32(mType));
               if (!sizeOnly)
                  registers.add(members[ci]);
               sseSlots++;
               mRegSlots++;
               break;
            default:
               return false;
         }
         return true;
      }

      /**
       * The list is appended to and never cleared, so build each helper once. The count slot is
       * filled only after the loop, so a failed build leaves it at 0. For example, two code-3
       * members give [1, 4, DoubleFloat] and one SSE slot.
       */
      public boolean buildRegisters() {
         mRegSlots = 0;
         size = 0;
         intSlots = 0;
         sseSlots = 0;
         Int32 mRegListCountSlot = new Int32();
         registers.add(mRegListCountSlot);
         for (ci = 0; ci < members.length; ci++) {
            if (!addMember())
               return false;
            // Over 8 pending bytes means a member straddles a slot boundary.
            if (size > 8)
               return false;
            else if (size == 8) {
               intSlots++;
               size = 0;
            }
            if (intSlots + sseSlots > maxRegisters)
               return false;
         }
         mRegListCountSlot.setValue(mRegSlots);

         if (size > 0) {
            intSlots++;
            size = 0;
         }

         return true;
      }
   }

   /**
    * Encodes a union as its active member, preceded by an entry code chosen from all members;
    * maxRegisters is not consulted.
    */
   private static class RegisterUnionHelper extends RegisterHelper {
      private Parameter member;

      public RegisterUnionHelper(Union union, int maxRegisters, boolean sizeOnly) {
         super(union.getMembers(), maxRegisters, sizeOnly);
         member = union.getActiveMember();
      }

      /**
       * -1 is returned for any code outside the listed sets, which makes addMembers fail.
       */
      private int classifyMember(Parameter member) {
         int type;
         if (member instanceof PrimitiveArray)
            return 5;

         switch (type = getSizeCode(member, STYPES_MAPPING)) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
               return 2;
            case 3:
            case 4:
               return type;
            default:
               return -1;
         }
      }

      /**
       * The list starts as [1, code, active member]. A floating member sets the code only while no
       * integer has been seen, and any integer member sets code 2. So {code 4, code 2} ends with
       * code 2, one integer slot and one SSE slot.
       */
      public boolean addMembers() {
         Int32 mRegListCountSlot = new Int32(1);
         Int32 entryCode = new Int32(2);
         registers.add(mRegListCountSlot);
         registers.add(entryCode);
         if (!sizeOnly)
            registers.add(member);
         for (int i = 0; i < members.length; i++) {
            int mType;
            if ((mType = classifyMember(members[i])) == -1)
               return false;
            switch (mType) {
               case 3:
               case 4:
                  if (intSlots == 0) {
                     entryCode.setValue(mType);
                     sseSlots++;
                  }
                  break;
               case 5:
                  if (members[i] != member)
                     break;
                  int itemSubType =
                     getSizeCode(((PrimitiveArray)members[i]).getElement(0),
                            STYPES_MAPPING);
                  int mSize = members[i].getLength();
                  // An active array over 8 bytes is sent element by element: the count becomes the
                  // element count, and the first element replaces the member value.
                  if (mSize > 8) {
                     int itemCount =
                      ((PrimitiveArray)members[i]).getElementCount();
                     mRegListCountSlot.setValue(itemCount);
                     if (!sizeOnly) {
                        registers.remove(member);
                        registers.add(((PrimitiveArray)members[i]).getElement(0));
                     }
                     for (int j = 1; j < itemCount; j++) {
                        registers.add(new Int32(itemSubType));
                        if (!sizeOnly)
                           registers.add(((PrimitiveArray)members[i]).getElement(j));
                     }
                  }
                  Class entryClass = ((PrimitiveArray)members[i]).getEntryClass();
                  // Float arrays set the code only when no integer member preceded; either kind
                  // adds a second slot when over 8 bytes.
                  if (AbstractFloat.class.isAssignableFrom(entryClass)) {
                     if (intSlots == 0) {
                        entryCode.setValue(itemSubType);
                        sseSlots++;
                     }
                     if (mSize > 8)
                        sseSlots++;
                  }
                  else if (AbstractInteger.class.isAssignableFrom(entryClass)) {
                     entryCode.setValue(itemSubType);
                     intSlots++;
                     if (mSize > 8)
                        intSlots++;
                  }
                  else
                     return false;
                  break;
               default:
                  entryCode.setValue(mType);
                  intSlots++;
            }
         }
         return true;
      }
   }

   /**
    * registers holds the count slot, then Int32 codes, each followed by its value unless sizeOnly
    * is set.
    */
   private static abstract class RegisterHelper {
      public List registers;
      public int intSlots;
      public int sseSlots;
      public Parameter [] members;
      public int maxRegisters;
      public boolean sizeOnly;

      public RegisterHelper(Parameter [] members,
                            int maxRegisters, boolean sizeOnly) {
         registers = new LinkedList();
         intSlots = 0;
         sseSlots = 0;
         this.members = members;
         this.maxRegisters = maxRegisters;
         this.sizeOnly = sizeOnly;
      }

      public List getRegisters() {
         return registers;
      }

      public int getIntSlots() {
         return intSlots;
      }

      public int getSseSlots() {
         return sseSlots;
      }
   }

}
