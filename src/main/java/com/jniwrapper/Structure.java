/*
 * Lays out a C structure's members in one shared buffer and routes every transfer through them.
 * init computes each member's offset and the padded length, replaces the storage when the length
 * changes, and rebinds members so their values follow. Write, read, push and pop walk the members
 * with one of four MemberIO visitors at the offset plus each member's offset, so nested structures
 * recurse the same way. Cloning copies the members, repoints subclass fields at the copies and
 * reruns init.
 */
package com.jniwrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A C structure: members laid out in order, each at a multiple of the smaller of its own and the
 * structure's alignment, the end padded to the largest of those. Members share the structure's
 * storage. Subclasses call init with their members.
 */
public class Structure extends Parameter {
    /**
     * The integer picks the member operation: 0 write, 1 read, 2 push, 3 pop.
     */
    private static final IOPerformer WRITER = new MemberIO(0);
    private static final IOPerformer READER = new MemberIO(1);
    private static final IOPerformer PUSHER = new MemberIO(2);
    private static final IOPerformer POPPER = new MemberIO(3);

    private Parameter[] members = new Parameter[0];
    private int[] offsets = new int[0];
    private short alignment = PlatformContext.getDefaultStructureAlignment();
    private int memberAlignment = 1;
    private int length;

    public Structure() {
    }

    public void init(Parameter[] members, short alignment) {
        this.alignment = alignment;
        init(members);
    }

    /**
     * Lays the members out with the alignment given last and binds them into the storage, keeping
     * their values.
     */
    public void init(Parameter[] members) {
        int[] memberOffsets = new int[members.length];
        int offset = 0;
        int maxAlignment = 1;
        for (int i = 0; i < members.length; i++) {
            // A member aligns to its own requirement capped by the structure's alignment, never
            // below 1; a 4-byte requirement gives 4 under alignment 8 but 2 under alignment 2.
            int memberAlign = Math.max(1, Math.min(members[i].getAlignmentRequirement(), alignment));
            // Rounds up to the next multiple: offset 5 with alignment 4 gives (5+3)/4*4 = 8.
            offset = (offset + memberAlign - 1) / memberAlign * memberAlign;
            memberOffsets[i] = offset;
            offset += members[i].getLength();
            maxAlignment = Math.max(maxAlignment, memberAlign);
        }
        // Pads the end to the largest member alignment: 1 then 4 bytes end at 8 already, while 4
        // then 1 byte end at 5 and pad to 8.
        int newLength = (offset + maxAlignment - 1) / maxAlignment * maxAlignment;
        this.members = members;
        this.offsets = memberOffsets;
        this.memberAlignment = maxAlignment;
        // Storage is replaced only on first init or when the length changes; the new buffer is
        // made without copying, and bindMembers then writes each member's current value into it.
        if (getDataBuffer() == null || newLength != length) {
            length = newLength;
            super.setDataBuffer(DataBufferFactory.getInstance().createParameterBuffer(new byte[length]), 0, false);
        }
        bindMembers(true);
    }

    private void bindMembers(boolean copyValues) {
        for (int i = 0; i < members.length; i++) {
            int offset = getDataBufferOffset() + offsets[i];
            // Members already bound at their slot are left untouched.
            if (members[i].getDataBuffer() != getDataBuffer() || members[i].getDataBufferOffset() != offset) {
                members[i].setDataBuffer(getDataBuffer(), offset, copyValues);
            }
        }
    }

    public Parameter[] getMembers() {
        return members;
    }

    public Parameter getMember(int index) {
        return members[index];
    }

    public int getLength() {
        return length;
    }

    public int getAlignmentRequirement() {
        return memberAlignment;
    }

    /**
     * The members' values travel with the structure's bytes.
     */
    public void setDataBuffer(DataBuffer dataBuffer, int offset, boolean copyValue) {
        super.setDataBuffer(dataBuffer, offset, copyValue);
        bindMembers(false);
    }

    public void acceptIOPerformer(IOPerformer ioPerformer, DataBuffer data, int offset,
                                  boolean resizeBuffer, boolean doNotClearBuffer) {
        for (int i = 0; i < members.length; i++) {
            // Each member handles the performer itself, so a nested structure passes it down to
            // its members instead of acting as one block.
            members[i].acceptIOPerformer(ioPerformer, data, offset + offsets[i], resizeBuffer, doNotClearBuffer);
        }
    }

    public void write(DataBuffer data, int offset, boolean resizeBuffer) {
        acceptIOPerformer(WRITER, data, offset, resizeBuffer, false);
    }

    public void read(DataBuffer data, int offset, boolean directCopy) {
        acceptIOPerformer(READER, data, offset, directCopy, false);
    }

    public void push(DataBuffer buffer, int offset, boolean justInvoked) {
        acceptIOPerformer(PUSHER, buffer, offset, justInvoked, false);
    }

    public void pop(DataBuffer buffer, int offset, boolean justInvoked) {
        acceptIOPerformer(POPPER, buffer, offset, justInvoked, false);
    }

    /**
     * The copy has copies of the members; fields of subclasses that hold members point at the
     * copies.
     */
    public Object clone() {
        Structure result = (Structure) super.clone();
        Parameter[] copies = new Parameter[members.length];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = (Parameter) members[i].clone();
        }
        try {
            // Walks the subclasses up to Structure, replacing each non-static, non-primitive field
            // that holds an original member (by identity) with its copy.
            for (Class c = getClass(); c != Structure.class; c = c.getSuperclass()) {
                Field[] fields = c.getDeclaredFields();
                for (int j = 0; j < fields.length; j++) {
                    if (Modifier.isStatic(fields[j].getModifiers()) || fields[j].getType().isPrimitive()) {
                        continue;
                    }
                    fields[j].setAccessible(true);
                    Object value = fields[j].get(this);
                    for (int i = 0; i < members.length; i++) {
                        if (value == members[i]) {
                            fields[j].set(result, copies[i]);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.getMessage());
        }
        // The clone's storage from Parameter.clone has the same length, so init keeps it and binds
        // the copies into it, copying their values in.
        result.init(copies);
        return result;
    }

    public String toString() {
        StringBuffer result = new StringBuffer(getClass().getName() + " {\n");
        for (int i = 0; i < members.length; i++) {
            // Each member's text is indented four spaces, so nested structures nest visibly.
            result.append(indent(String.valueOf(members[i]), 4)).append('\n');
        }
        return result.append('}').toString();
    }

    /**
     * Applies write, read, push or pop to one member; the first flag is that method's flag.
     */
    private static class MemberIO implements IOPerformer {
        private final int operation;

        MemberIO(int operation) {
            this.operation = operation;
        }

        public void performIO(Parameter parameter, DataBuffer data, int offset, boolean flag, boolean unused) {
            switch (operation) {
                case 0:
                    parameter.write(data, offset, flag);
                    break;
                case 1:
                    parameter.read(data, offset, flag);
                    break;
                case 2:
                    parameter.push(data, offset, flag);
                    break;
                default:
                    parameter.pop(data, offset, flag);
            }
        }
    }
}
