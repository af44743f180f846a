package com.is2t.tools;

/**
 * Checks on array ranges, used by ej.bon.ByteArray before it writes.
 */
public class ArrayTools {

    /**
     * Checks that the range of count bytes from offset lies inside the array.
     * 
     * @param data
     *            the array
     * @param offset
     *            the position of the first byte of the range
     * @param count
     *            the number of bytes of the range
     * @throws IndexOutOfBoundsException
     *             if offset or count is negative or offset + count passes
     *             the length of the array
     */
    public static void checkBounds(byte[] data, int offset, int count) {
        // A null array throws NullPointerException here, before any range check.
        int length = data.length;
        // count is compared with what remains after offset, so that offset + count cannot overflow.
        if (offset < 0 || count < 0 || count > length - offset) {
            // With length 4, offset 3 and count 2, the check 2 > 4 - 3 refuses the range. With
            // offset Integer.MAX_VALUE and count 1, offset + count would wrap negative and pass.
            throw new IndexOutOfBoundsException("range [" + offset + ", " + offset + " + " + count
                    + ") out of array of length " + length);
        }
    }
}
