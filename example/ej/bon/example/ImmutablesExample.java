package ej.bon.example;

import java.util.Arrays;
import java.util.Hashtable;

import ej.bon.ByteArray;
import ej.bon.Immutables;
import ej.bon.ImmutablesBlock;

/**
 * Example: stores the key=value pairs given on the command line in the first block, reads every
 * key back, prints the block's memory, and writes and reads an int with ByteArray. A second run
 * shows the first run's entries too, read back from the block's file.
 */
public class ImmutablesExample {

    /**
     * Runs the example.
     * 
     * @param args
     *            key=value pairs to store
     */
    public static void main(String[] args) {
        // Block ids start at 1, so this is the first block.
        ImmutablesBlock block = ImmutablesBlock.getBlock(1);
        Hashtable table = new Hashtable();
        for (String arg : args) {
            // An argument with no '=' makes indexOf return -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException.
            int equals = arg.indexOf('=');
            table.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        System.out.println("maxSize of these entries: " + block.maxSize(table));
        block.store(table);

        // Lists the keys of every block, so keys stored by an earlier run are printed too.
        String[] ids = Immutables.allIDs();
        for (String id : ids) {
            System.out.println(id + " = " + Immutables.get(id));
        }
        System.out.println("allIDs: " + Arrays.toString(ids));
        System.out.println("block " + block.name() + ": freeMemory " + block.freeMemory());

        byte[] bytes = new byte[4];
        ByteArray.writeInt(bytes, 0, 0x01020304, ByteArray.BIG_ENDIAN);
        // The bytes written are 01 02 03 04, which read little endian give 0x04030201.
        System.out.println("0x01020304 written big endian reads little endian as 0x"
                + Integer.toHexString(ByteArray.readInt(bytes, 0, ByteArray.LITTLE_ENDIAN)));
    }
}
