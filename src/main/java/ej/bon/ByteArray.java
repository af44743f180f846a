package ej.bon;

import com.is2t.tools.ArrayTools;

/**
 * Utility methods to handle and transform the content of an array of bytes. The
 * byte array is supposed to handle primitive types.
 * 
 * For set multi-bytes value please keep an eye on endianess
 */
public class ByteArray {

    /**
     * Size in number of bytes of the byte type.
     */
    public static final int BYTE_SIZE = 1;

    /**
     * Size in number of bytes of the char type. <br>
     * This class would be changed if the char were not sur as "unicode" way (2
     * bytes)
     */
    public static final int CHAR_SIZE = 2;

    /**
     * Size in number of bytes of the short type. <br>
     * This class would be changed if the short were not sur as 2 bytes
     */
    public static final int SHORT_SIZE = 2;

    /**
     * Size in number of bytes of the int type. <br>
     * This class would be changed if the int were not sur as 4 bytes
     */
    public static final int INT_SIZE = 4;

    /**
     * Size in number of bytes of the long type. <br>
     * This class would be changed if the long and double were not sur as 8
     * bytes
     */
    public static final int LONG_SIZE = 8;

    /** Little endian (first byte is the less significant byte */
    public static final int LITTLE_ENDIAN = 0;

    /** Big endian (first byte is the most significant byte */
    public static final int BIG_ENDIAN = 1;

    /** Platform endianness */
    private static final int ENDIANNESS = LITTLE_ENDIAN;

    /**
     * Returns the platform endianness
     * 
     * @return 0 to indicate little endian, 1 for big endian
     */
    public static int getPlatformEndianness() {
        // ENDIANNESS is a compile-time constant fixed to little endian, and every reader and
        // writer without an endianness argument delegates with it.
        return ENDIANNESS;
    }

    /**
     * Read an unsigned byte at the given offset. An unsigned byte value is
     * supposed to be stored in the first bytes of the array.
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @return an integer between 0 and 255
     */
    public static int readUnsignedByte(byte[] buffer, int offset) {
        // Masking with 0xFF undoes sign extension, so the byte 0xFF reads as 255 rather than -1.
        return (buffer[offset] & 0xFF);
    }

    /**
     * Read a short at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @return a short fetched from the byte array
     */
    public static short readShort(byte[] buffer, int offset) {
        return readShort(buffer, offset, ENDIANNESS);
    }

    /**
     * Read a char at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @return a char fetched from the byte array
     */
    public static char readChar(byte[] buffer, int offset) {
        return readChar(buffer, offset, ENDIANNESS);
    }

    /**
     * Read an int at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @return an int fetched from the byte array
     */
    public static int readInt(byte[] buffer, int offset) {
        return readInt(buffer, offset, ENDIANNESS);
    }

    /**
     * Read a long at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @return a long fetched from the byte array
     */
    public static long readLong(byte[] buffer, int offset) {
        return readLong(buffer, offset, ENDIANNESS);
    }

    /**
     * Read a short at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param endianness
     *            the endianess to use {@link #BIG_ENDIAN} or
     *            {@link #LITTLE_ENDIAN}
     * @return a short fetched from the byte array
     */
    public static short readShort(byte[] buffer, int offset, int endianness) {
        // The high byte is left sign-extended on purpose; the final cast to short keeps only 16
        // bits, so its top bit becomes the sign of the result.
        int bH = buffer[offset]; // MSB
        int bL = buffer[offset + 1]; // LSB

        // Swap if needed
        if (endianness == LITTLE_ENDIAN) {
            // In little endian the first byte in the array is the least significant, so the two
            // bytes are exchanged before being combined.
            int tmp = bH;
            bH = bL;
            bL = tmp;
        }

        // Construct target number
        return (short) ((bH << 8) | (bL & 0xFF));
    }

    /**
     * Read a char at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param endianness
     *            the endianess to use {@link #BIG_ENDIAN} or
     *            {@link #LITTLE_ENDIAN}
     * @return a char fetched from the byte array
     */
    public static char readChar(byte[] buffer, int offset, int endianness) {
        // Casting the short to char reads the same 16 bits as unsigned: bytes FF FF give (short)
        // -1, then char 65535.
        return (char) readShort(buffer, offset, endianness);
    }

    /**
     * Read an int at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param endianness
     *            the endianess to use {@link #BIG_ENDIAN} or
     *            {@link #LITTLE_ENDIAN}
     * @return an int fetched from the byte array
     */
    public static int readInt(byte[] buffer, int offset, int endianness) {
        // Each byte is masked so that a negative byte cannot set the upper bits when the four are
        // OR-ed together.
        int bHH = buffer[offset] & 0xFF;
        int bHL = buffer[offset + 1] & 0xFF;
        int bLH = buffer[offset + 2] & 0xFF;
        int bLL = buffer[offset + 3] & 0xFF;

        // Swap
        if (endianness == LITTLE_ENDIAN) {
            // Little endian reverses all four bytes by swapping the outer pair and the inner pair.
            // For example, bytes 01 02 03 04 read as 0x04030201.
            int tmp = bHH;
            bHH = bLL;
            bLL = tmp;

            tmp = bHL;
            bHL = bLH;
            bLH = tmp;
        }

        // Construct target number
        return ((bHH << 24) | (bHL << 16) | (bLH << 8) | bLL);
    }

    /**
     * Read a long at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param endianness
     *            the endianess to use {@link #BIG_ENDIAN} or
     *            {@link #LITTLE_ENDIAN}
     * @return a long fetched from the byte array
     */
    public static long readLong(byte[] buffer, int offset, int endianness) {
        // Read high part
        long high = readInt(buffer, offset, endianness);

        // Read low part
        long low = readInt(buffer, offset + INT_SIZE, endianness);

        // Swap
        if (endianness == LITTLE_ENDIAN) {
            // Swap
            long tmp = high;
            // readInt has already reversed the bytes inside each half, and in little endian the
            // int at offset is the low half. Swapping the halves as well reads all eight bytes in
            // full reverse order.
            high = low;
            low = tmp;
        }

        // Construct number
        return (high << 32) | (low & 0xFFFFFFFFl);
    }

    /**
     * Write a short at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param value
     *            the value to write
     */
    public static void writeShort(byte[] buffer, int offset, int value) {
        // Only the low 16 bits of value are written; higher bits are dropped.
        writeShort(buffer, offset, value, ENDIANNESS);

    }

    /**
     * Write an int at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param value
     *            the value to write
     */
    public static void writeInt(byte[] buffer, int offset, int value) {
        writeInt(buffer, offset, value, ENDIANNESS);
    }

    /**
     * Write a long at the given offset
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param value
     *            the value to write
     */
    public static void writeLong(byte[] buffer, int offset, long value) {
        writeLong(buffer, offset, value, ENDIANNESS);

    }

    /**
     * Write a short at the given offset using a given endianness.
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param value
     *            the value to write
     * @param endianness
     *            the endianess to use {@link #BIG_ENDIAN} or
     *            {@link #LITTLE_ENDIAN}
     * 
     */
    public static void writeShort(byte[] buffer, int offset, int value, int endianness) {
        // Extract bytes
        int bH = (value >> 8) & 0xFF; // MSB
        // Example: value 0x1234 gives bH 0x12 and bL 0x34, so little endian stores 34 12.
        int bL = value & 0xFF; // LSB

        // Swap if needed
        if (endianness == LITTLE_ENDIAN) {
            // Swap
            int tmp = bH;
            bH = bL;
            bL = tmp;
        }

        // Write the bytes
        buffer[offset] = (byte) bH;
        // There is no bounds check. If offset is the last index, the first byte is written before
        // ArrayIndexOutOfBoundsException is thrown.
        buffer[offset + 1] = (byte) bL;
    }

    /**
     * Write an int at the given offset using a given endianness.
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param value
     *            the value to write
     * @param endianness
     *            the endianess to use {@link #BIG_ENDIAN} or
     *            {@link #LITTLE_ENDIAN}
     * 
     */
    public static void writeInt(byte[] buffer, int offset, int value, int endianness) {
        // Extract bytes
        int bHH = (value >> 24) & 0xFF; // MSB
        int bHL = (value >> 16) & 0xFF;
        int bLH = (value >> 8) & 0xFF;
        int bLL = value & 0xFF; // LSB

        // Swap if needed
        if (endianness == LITTLE_ENDIAN) {
            // Swap
            int tmp = bHH;
            // This mirrors readInt: 0x01020304 in little endian is stored as 04 03 02 01.
            bHH = bLL;
            bLL = tmp;

            tmp = bHL;
            bHL = bLH;
            bLH = tmp;
        }

        // Write the bytes
        buffer[offset] = (byte) bHH;
        buffer[offset + 1] = (byte) bHL;
        buffer[offset + 2] = (byte) bLH;
        buffer[offset + 3] = (byte) bLL;
    }

    /**
     * Write a long at the given offset using a given endianness.
     * 
     * @param buffer
     *            the byte array to transform
     * @param offset
     *            the position where to begin
     * @param value
     *            the value to write
     * @param endianness
     *            the endianess to use {@link #BIG_ENDIAN} or
     *            {@link #LITTLE_ENDIAN}
     * 
     */
    public static void writeLong(byte[] buffer, int offset, long value, int endianness) {
        // Extract most and less significant
        long high = (value >> 32) & 0xFFFFFFFFl;
        long low = value & 0xFFFFFFFFl;

        // Swap
        if (endianness == LITTLE_ENDIAN) {
            // In little endian the low 32 bits go first. writeInt then reverses each half, so the
            // eight bytes end up in full reverse order.
            long tmp = high;
            high = low;
            low = tmp;
        }

        // Write the two int's
        writeInt(buffer, offset, (int) high, endianness);
        writeInt(buffer, offset + INT_SIZE, (int) low, endianness);
    }

    /**
     * Clear the array from "offset" to "offset + bytes" index.
     * 
     * @param data
     *            the array to clear
     * @param offset
     *            the array position of the first byte to clear
     * @param count
     *            the number of bytes to clear
     * @throws ArrayIndexOutOfBoundsException
     *             if a position beyond the bounds of the array is set
     */
    public static void clear(byte[] data, int offset, int count) {
        try {
            // If checkBounds rejects the range with an IndexOutOfBoundsException, no byte has been
            // written yet. A count of 0 writes nothing.
            ArrayTools.checkBounds(data, offset, count);
            int limit = offset + count;
            for (int i = offset; i < limit; i++) {
                data[i] = 0;
            }
        } catch (IndexOutOfBoundsException e) {
            // Any IndexOutOfBoundsException is rethrown as ArrayIndexOutOfBoundsException with the
            // same message, matching the documented exception.
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    /**
     * Fill the array with the specified value from "offset" to "offset +
     * bytes".
     * 
     * @param data
     *            the array to fill
     * @param value
     *            the value to place in the array
     * @param offset
     *            the array position of the first byte to set
     * @param count
     *            the number of bytes to set
     * @throws ArrayIndexOutOfBoundsException
     *             if a position beyond the bounds of the array is set
     */
    public static void set(byte data[], byte value, int offset, int count) {
        try {
            // Bounds are checked before the first write, exactly as in clear.
            ArrayTools.checkBounds(data, offset, count);
            int limit = offset + count;
            for (int i = offset; i < limit; i++) {
                data[i] = value;
            }
        } catch (IndexOutOfBoundsException e) {
            // The exception is converted as in clear.
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

}
