/*
 * Wraps one unsigned byte as a character parameter held in its own one-byte buffer. getValue masks
 * the stored byte with 0xFF, so values run from 0 to 255. The constructors, read and pop all store
 * through setValue, so every incoming value passes its range check, while write and push copy the
 * current byte out to another buffer.
 */
package com.jniwrapper;

/**
 * This class represents Char type. Char is specifies a 1 byte character value.
 */

public class Char extends Parameter {
    public Char() {
        this((char) 0);
    }

    public Char(char value) {
        super(new SingleByteBuffer(), 0);
        setValue(value);
    }

    public Char(Char another) {
        this(another.getValue());
    }

    public char getValue() {
        return (char) (getDataBuffer().readByte(getDataBufferOffset()) & 0xFF);
    }

    public void setValue(char value) {
        // char is unsigned, so there is no negative case: 0 to 255 inclusive are accepted, and 256
        // or higher throws before anything is written.
        if (value > 255) {
            throw new IllegalArgumentException("value must be less than 255");
        }
        getDataBuffer().writeByte(getDataBufferOffset(), (byte) value);
    }

    public long getResultFlags() {
        return 4L;
    }

    public int getLength() {
        return 1;
    }

    public Object clone() {
        return new Char(this);
    }

    public Char toChar() {
        return new Char(getValue());
    }

    /**
     * Two Char objects are equal when their byte values match; any other type falls back to
     * Parameter's equality. hashCode returns that same value, so equal Char pairs hash alike.
     */
    public boolean equals(Object another) {
        return (another instanceof Char) ?
                getValue() == ((Char) another).getValue() : super.equals(another);
    }

    public int hashCode() {
        return getValue();
    }

    public void write(DataBuffer dataBuffer, int offset, boolean align) throws MemoryAccessViolationException {
        dataBuffer.writeByte(offset, (byte) getValue());
    }

    public void read(DataBuffer dataBuffer, int offset, boolean align) throws MemoryAccessViolationException {
        setValue((char) (dataBuffer.readByte(offset) & 0xFF));
    }

    /**
     * push writes only when justInvoked is false and pop reads only when it is true, so the value
     * goes out before a call and is read back after it.
     */
    public void push(DataBuffer buffer, int offset, boolean justInvoked) throws MemoryAccessViolationException {
        if (!justInvoked) {
            buffer.writeByte(offset, (byte) getValue());
        }
    }

    public void pop(DataBuffer buffer, int offset, boolean justInvoked) throws MemoryAccessViolationException {
        if (justInvoked) {
            setValue((char) (buffer.readByte(offset) & 0xFF));
        }
    }

    public String getDebugInfo() {
        return getClass().getName() + " value: " + String.valueOf(getValue());
    }

    public String toString() {
        return Character.toString(getValue());
    }
}
