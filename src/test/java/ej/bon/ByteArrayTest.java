/*
 * Tests ByteArray's reads and writes of shorts, chars, ints and longs against one fixed eight-byte
 * array, both in the platform's endianness and in an explicitly given one, plus its range set and
 * clear. BYTES ends in 0x88, whose top bit is set, so sign handling shows in the expected values.
 * The platform is expected to be little endian.
 */
package ej.bon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Tests of ByteArray: reading, writing, clear and set.
 */
class ByteArrayTest {

    /** Bytes 01 to 07 then 88, whose top bit is set. */
    private static final byte[] BYTES = { 1, 2, 3, 4, 5, 6, 7, (byte) 0x88 };

    @Test
    void readsInPlatformEndianness() {
        // Every platform-endian expectation below assumes this; on a big-endian platform they
        // would all be byte-reversed.
        assertEquals(ByteArray.LITTLE_ENDIAN, ByteArray.getPlatformEndianness());
        assertEquals(0x0201, ByteArray.readShort(BYTES, 0));
        assertEquals((char) 0x0302, ByteArray.readChar(BYTES, 1));
        assertEquals(0x04030201, ByteArray.readInt(BYTES, 0));
        // Byte 0x88 becomes the top byte, so the long is negative; read unsigned, the same byte
        // gives 136 rather than -120.
        assertEquals(0x8807060504030201L, ByteArray.readLong(BYTES, 0));
        assertEquals(0x88, ByteArray.readUnsignedByte(BYTES, 7));
    }

    @Test
    void readsInGivenEndianness() {
        assertEquals(0x0788, ByteArray.readShort(BYTES, 6, ByteArray.BIG_ENDIAN));
        // At offset 6, little endian gives 0x8807, which is past the short range, hence the cast;
        // readChar returns the same bits unsigned.
        assertEquals((short) 0x8807, ByteArray.readShort(BYTES, 6, ByteArray.LITTLE_ENDIAN));
        assertEquals((char) 0x8807, ByteArray.readChar(BYTES, 6, ByteArray.LITTLE_ENDIAN));
        assertEquals(0x05060788, ByteArray.readInt(BYTES, 4, ByteArray.BIG_ENDIAN));
        assertEquals(0x88070605, ByteArray.readInt(BYTES, 4, ByteArray.LITTLE_ENDIAN));
        assertEquals(0x0102030405060788L, ByteArray.readLong(BYTES, 0, ByteArray.BIG_ENDIAN));
        assertEquals(0x8807060504030201L, ByteArray.readLong(BYTES, 0, ByteArray.LITTLE_ENDIAN));
    }

    @Test
    void writesInEachEndianness() {
        byte[] big = new byte[8];
        // Writing the value read big endian at offset 0 reproduces BYTES exactly.
        ByteArray.writeLong(big, 0, 0x0102030405060788L, ByteArray.BIG_ENDIAN);
        assertArrayEquals(BYTES, big);

        byte[] platform = new byte[8];
        ByteArray.writeLong(platform, 0, 0x8807060504030201L);
        assertArrayEquals(BYTES, platform);

        byte[] ints = new byte[8];
        ByteArray.writeInt(ints, 0, 0x04030201);
        // The two halves are written in different endianness: platform order puts 01 02 03 04
        // first, big endian adds 05 06 07 88.
        ByteArray.writeInt(ints, 4, 0x05060788, ByteArray.BIG_ENDIAN);
        assertArrayEquals(BYTES, ints);

        // Only the low 16 bits of the value are written.
        byte[] shorts = new byte[3];
        // 0x30201 keeps 0x0201 and writes 01 02. Then 0x0203 at offset 1 overwrites index 1 with
        // 03 and writes 02 at index 2.
        ByteArray.writeShort(shorts, 0, 0x30201);
        ByteArray.writeShort(shorts, 1, 0x0203, ByteArray.LITTLE_ENDIAN);
        assertArrayEquals(new byte[] { 1, 3, 2 }, shorts);
    }

    @Test
    void clearAndSetWriteOnlyAValidRange() {
        byte[] data = { 1, 1, 1, 1 };
        // Arguments are value, offset, count: 7 goes into indices 1 and 2.
        ByteArray.set(data, (byte) 7, 1, 2);
        assertArrayEquals(new byte[] { 1, 7, 7, 1 }, data);
        ByteArray.clear(data, 2, 2);
        assertArrayEquals(new byte[] { 1, 7, 0, 0 }, data);

        // Offset 3 plus count 2 passes length 4. The final check shows that rejected calls change
        // no byte.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ByteArray.set(data, (byte) 9, 3, 2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ByteArray.clear(data, -1, 1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ByteArray.clear(data, 0, -1));
        assertArrayEquals(new byte[] { 1, 7, 0, 0 }, data);
    }
}
