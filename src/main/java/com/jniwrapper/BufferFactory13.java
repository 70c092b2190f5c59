/*
 * Array and parameter buffers wrap the caller's byte array directly in ByteArrayBuffer, so every
 * write lands in that same array. ByteArrayBuffer builds each value of several bytes one byte at a
 * time in PlatformContext's byte order. Native memory, whether allocated or at an external
 * address, and for plain or parameter use alike, comes from NativeMemoryBuffer.
 */
package com.jniwrapper;

/**
 * A factory that uses no java.nio: native memory through NativeMemoryBuffer, arrays in a plain
 * byte array.
 */
public class BufferFactory13 extends DataBufferFactory {
    public DataBuffer createArrayBuffer(byte[] content) {
        return new ByteArrayBuffer(content);
    }

    public DataBuffer createParameterBuffer(byte[] content) {
        return new ByteArrayBuffer(content);
    }

    public MemoryBuffer allocateMemoryBuffer(int length) {
        return NativeMemoryBuffer.allocate(length);
    }

    public MemoryBuffer allocateParameterBuffer(int length) {
        return NativeMemoryBuffer.allocate(length);
    }

    public MemoryBuffer createExternMemoryBuffer(long address, int length) {
        return NativeMemoryBuffer.createExternMemorySource(address, length);
    }

    public MemoryBuffer createExternPrarameterBuffer(long address, int length) {
        return NativeMemoryBuffer.createExternMemorySource(address, length);
    }

    /**
     * Values of several bytes are composed in the platform's byte order.
     */
    private static class ByteArrayBuffer extends AbstractBuffer {
        private final byte[] content;

        ByteArrayBuffer(byte[] content) {
            this.content = content;
        }

        /**
         * Little-endian, bytes {0x34, 0x12} at offset 0 with length 2: i=0 reads index 1 and gives
         * 0x12, i=1 reads index 0 and gives 0x1234. The result is not sign-extended; the casts in
         * readShort and readInt restore the sign.
         */
        private long read(int offset, int length) {
            long value = 0;
            for (int i = 0; i < length; i++) {
                int index = PlatformContext.isLittleEndian() ? offset + length - 1 - i : offset + i;
                value = (value << 8) | (content[index] & 0xFF);
            }
            return value;
        }

        /**
         * The low byte goes first, to offset on little endian or to offset + length - 1 on big
         * endian. Little-endian 0x1234 gives content[0]=0x34 and content[1]=0x12. Bits shifted
         * past length bytes are dropped.
         */
        private void write(int offset, int length, long value) {
            for (int i = 0; i < length; i++) {
                int index = PlatformContext.isLittleEndian() ? offset + i : offset + length - 1 - i;
                content[index] = (byte) value;
                value >>= 8;
            }
        }

        public void writeByte(int offset, byte value) {
            content[offset] = value;
        }

        public byte readByte(int offset) {
            return content[offset];
        }

        public void writeShort(int offset, short value) {
            write(offset, 2, value);
        }

        public short readShort(int offset) {
            // The cast keeps the low 16 bits, so stored bytes 0xFFFF read back as -1.
            return (short) read(offset, 2);
        }

        public void writeInt(int offset, int value) {
            write(offset, 4, value);
        }

        public int readInt(int offset) {
            return (int) read(offset, 4);
        }

        public void writeLong(int offset, long value) {
            write(offset, 8, value);
        }

        public long readLong(int offset) {
            return read(offset, 8);
        }

        /**
         * Pointers use PlatformContext's width. With 4 bytes only the low half is written, and
         * read returns it zero-extended.
         */
        public void writePointer(int offset, long value) {
            write(offset, PlatformContext.getPointerLength(), value);
        }

        public long readPointer(int offset) {
            return read(offset, PlatformContext.getPointerLength());
        }

        public void writeByteArray(int targetPos, byte[] srcBytes, int offset, int length) {
            // System.arraycopy throws IndexOutOfBoundsException if either span falls outside its
            // array.
            System.arraycopy(srcBytes, offset, content, targetPos, length);
        }

        public void readByteArray(int srcPos, byte[] arr, int offset, int length) {
            System.arraycopy(content, srcPos, arr, offset, length);
        }
    }
}
