package com.jniwrapper;

/**
 * A C union: all members at offset 0 of storage as long as the largest, rounded to the largest
 * alignment. The active member is the one whose value the union carries.
 */
public class Union extends Parameter {
    private Parameter[] members;
    private Parameter activeMember;
    private int length;
    /**
     * Starts at 1 so rounding never divides by zero; a union with no members has length 0.
     */
    private int alignment = 1;

    public Union(Parameter[] members) {
        this.members = members;
        for (int i = 0; i < members.length; i++) {
            length = Math.max(length, members[i].getLength());
            alignment = Math.max(alignment, members[i].getAlignmentRequirement());
        }
        // Rounds up to a multiple of the alignment: largest member 6 with alignment 4 gives 8.
        length = (length + alignment - 1) / alignment * alignment;
        activeMember = members.length > 0 ? members[0] : null;
        // Own storage must exist before bindMembers reads its buffer and offset.
        super.setDataBuffer(DataBufferFactory.getInstance().createParameterBuffer(new byte[length]), 0, false);
        bindMembers();
    }

    /**
     * Binds the members into the storage; only the active member's value is kept.
     */
    private void bindMembers() {
        // Inactive members share the storage without copying their values in.
        for (int i = 0; i < members.length; i++) {
            if (members[i] != activeMember) {
                members[i].setDataBuffer(getDataBuffer(), getDataBufferOffset(), false);
            }
        }
        // The active member is bound last and with copying, so its value is the one left in the
        // storage.
        if (activeMember != null) {
            activeMember.setDataBuffer(getDataBuffer(), getDataBufferOffset(), true);
        }
    }

    public Parameter[] getMembers() {
        return members;
    }

    public Parameter getActiveMember() {
        return activeMember;
    }

    /**
     * Nothing is rebound here; the choice takes effect at the next setDataBuffer.
     */
    public void setActiveMember(Parameter member) {
        activeMember = member;
    }

    public int getLength() {
        return length;
    }

    public int getAlignmentRequirement() {
        return alignment;
    }

    public void setDataBuffer(DataBuffer dataBuffer, int offset, boolean copyValue) {
        super.setDataBuffer(dataBuffer, offset, copyValue);
        bindMembers();
    }

    /**
     * Members are cloned one by one, and the active one is mapped to its own clone before all are
     * bound.
     */
    public Object clone() {
        Union result = (Union) super.clone();
        result.members = new Parameter[members.length];
        for (int i = 0; i < members.length; i++) {
            result.members[i] = (Parameter) members[i].clone();
            if (members[i] == activeMember) {
                result.activeMember = result.members[i];
            }
        }
        result.bindMembers();
        return result;
    }
}
