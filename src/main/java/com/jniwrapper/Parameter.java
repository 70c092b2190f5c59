package com.jniwrapper;

/**
 * Base of every value passed to or from native code. The value lives in a data buffer at an
 * offset; a structure binds its members into its own buffer.
 */
public abstract class Parameter implements Cloneable {
    private DataBuffer dataBuffer;
    private int dataBufferOffset;

    /**
     * For subclasses that set their storage later, as structures do in init.
     */
    protected Parameter() {
    }

    protected Parameter(DataBuffer dataBuffer, int offset) {
        this.dataBuffer = dataBuffer;
        this.dataBufferOffset = offset;
    }

    public DataBuffer getDataBuffer() {
        return dataBuffer;
    }

    public int getDataBufferOffset() {
        return dataBufferOffset;
    }

    /**
     * Moves the value's storage to the buffer at the offset; with copyValue the current value is
     * written there first.
     */
    public void setDataBuffer(DataBuffer dataBuffer, int offset, boolean copyValue) {
        // A value with no storage yet has nothing to copy.
        if (copyValue && this.dataBuffer != null) {
            // Must come before the fields change, since writeValue reads from the current storage.
            writeValue(dataBuffer, offset, false);
        }
        this.dataBuffer = dataBuffer;
        this.dataBufferOffset = offset;
    }

    public abstract int getLength();

    /**
     * The length rounded up to the platform's parameter alignment.
     */
    public int getAlignedLength() {
        return PlatformContext.getAlignedParameterLength(getLength());
    }

    public int getAlignmentRequirement() {
        // By default a value aligns to its own length; arrays and structures override this.
        return getLength();
    }

    public long getResultFlags() {
        return 0L;
    }

    public long getTypeFlags() {
        return 0L;
    }

    public void acceptIOPerformer(IOPerformer ioPerformer, DataBuffer data, int offset,
                                  boolean resizeBuffer, boolean doNotClearBuffer) {
        ioPerformer.performIO(this, data, offset, resizeBuffer, doNotClearBuffer);
    }

    /**
     * Copies the value's bytes from its storage to the buffer.
     */
    public void writeValue(DataBuffer data, int offset, boolean resizeBuffer) {
        // Needs storage to be set.
        byte[] bytes = dataBuffer.readByteArray(dataBufferOffset, getLength());
        data.writeByteArray(offset, bytes);
    }

    /**
     * Copies the value's bytes from the buffer to its storage.
     */
    public void readValue(DataBuffer data, int offset, boolean directCopy) {
        byte[] bytes = data.readByteArray(offset, getLength());
        dataBuffer.writeByteArray(dataBufferOffset, bytes);
    }

    public void write(DataBuffer data, int offset, boolean resizeBuffer) {
        writeValue(data, offset, resizeBuffer);
    }

    public void read(DataBuffer data, int offset, boolean directCopy) {
        readValue(data, offset, directCopy);
    }

    /**
     * Writes the value before a call; after it (justInvoked) there is nothing to write.
     */
    public void push(DataBuffer buffer, int offset, boolean justInvoked) {
        // Push and pop are paired: push writes only before the call, pop reads only after it.
        if (!justInvoked) {
            write(buffer, offset, false);
        }
    }

    /**
     * Reads the value back after a call.
     */
    public void pop(DataBuffer buffer, int offset, boolean justInvoked) {
        if (justInvoked) {
            read(buffer, offset, false);
        }
    }

    /**
     * What a callback uses to hand the value over; arrays pass themselves by pointer.
     */
    public void pushViaPointer(DataBuffer buffer, int offset, boolean justInvoked) {
        push(buffer, offset, justInvoked);
    }

    public void popViaPointer(DataBuffer buffer, int offset, boolean justInvoked) {
        pop(buffer, offset, justInvoked);
    }

    public void writeToBuffer(DataBuffer data, int offset, boolean resizeBuffer) {
        write(data, offset, resizeBuffer);
    }

    public void write(byte[] bytes, int offset) {
        write(DataBufferFactory.getInstance().createArrayBuffer(bytes), offset, false);
    }

    public void read(byte[] bytes, int offset) {
        read(DataBufferFactory.getInstance().createArrayBuffer(bytes), offset, false);
    }

    public byte[] getBytes() {
        return toByteArray(this);
    }

    public static byte[] toByteArray(Parameter parameter) {
        byte[] result = new byte[parameter.getLength()];
        parameter.write(DataBufferFactory.getInstance().createArrayBuffer(result), 0, false);
        return result;
    }

    /**
     * The copy keeps the value in storage of its own.
     */
    public Object clone() {
        try {
            Parameter result = (Parameter) super.clone();
            if (dataBuffer != null) {
                // A fresh buffer of the value's length, so the copy's offset starts at 0.
                DataBuffer copy = DataBufferFactory.getInstance().createParameterBuffer(new byte[getLength()]);
                // Runs before result.dataBuffer is replaced, while both objects still read from
                // this object's storage.
                writeValue(copy, 0, false);
                result.dataBuffer = copy;
                result.dataBufferOffset = 0;
            }
            return result;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since Parameter implements Cloneable.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public String getDebugInfo() {
        return getClass().getName() + " value: " + toString();
    }

    /**
     * Puts the given number of spaces before every line of the text.
     */
    public static String indent(String text, int spaces) {
        StringBuffer prefix = new StringBuffer();
        for (int i = 0; i < spaces; i++) {
            prefix.append(' ');
        }
        StringBuffer result = new StringBuffer();
        // The -1 keeps trailing empty lines, so "a\n" with 2 spaces becomes "  a\n  ".
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            result.append(prefix).append(lines[i]);
        }
        return result.toString();
    }
}
