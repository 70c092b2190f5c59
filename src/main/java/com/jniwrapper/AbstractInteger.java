package com.jniwrapper;

/**
 * Base of the integer types: a signed or unsigned integer of its C length, in its own storage.
 */
public abstract class AbstractInteger extends Parameter {
    private final int length;
    private final boolean signed;

    protected AbstractInteger(int length, boolean signed, long value) {
        // Each value gets its own zeroed buffer of length bytes and lives at offset 0.
        super(DataBufferFactory.getInstance().createParameterBuffer(new byte[length]), 0);
        this.length = length;
        this.signed = signed;
        setLongValue(value);
    }

    public int getLength() {
        return length;
    }

    /**
     * The value, widened by sign or by zeros as the type is signed or not.
     */
    protected long getLongValue() {
        DataBuffer buffer = getDataBuffer();
        int offset = getDataBufferOffset();
        // Any length other than 1, 2 or 4 is read as 8 bytes whether signed or not. An unsigned
        // 8-byte value above Long.MAX_VALUE therefore comes back negative.
        switch (length) {
            case 1:
                // The byte 0xFF reads as -1 when signed and as 255 when not.
                return signed ? buffer.readByte(offset) : buffer.readByte(offset) & 0xFFL;
            case 2:
                return signed ? buffer.readShort(offset) : buffer.readShort(offset) & 0xFFFFL;
            case 4:
                return signed ? buffer.readInt(offset) : buffer.readInt(offset) & 0xFFFFFFFFL;
            default:
                return buffer.readLong(offset);
        }
    }

    /**
     * Stores the low bytes of the value.
     */
    protected void setLongValue(long value) {
        DataBuffer buffer = getDataBuffer();
        int offset = getDataBufferOffset();
        // The casts keep only the low bytes. 300 in a 1-byte type stores 0x2C and reads back as
        // 44.
        switch (length) {
            case 1:
                buffer.writeByte(offset, (byte) value);
                break;
            case 2:
                buffer.writeShort(offset, (short) value);
                break;
            case 4:
                buffer.writeInt(offset, (int) value);
                break;
            default:
                buffer.writeLong(offset, value);
        }
    }

    public String toString() {
        return Long.toString(getLongValue());
    }
}
