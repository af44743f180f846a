/*
 * Serializes one ImmutablesBlock into a DataOutputStream in three parts. The header holds the
 * allocated memory, the number of intern slots and the number of keys. One native description
 * follows for each intern slot, in uid order, then each key as its length, its chars and the uid
 * of its wrapper. ImmutablesBlock.store calls saveBlockOnFile, which runs this writer while
 * holding the block's lock, so content and internValues are read here without further locking.
 */
package ej.bon;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class used to iterate on immutables and serialize and write in files
 */

public class ImmutablesBlockWriter {

    public ImmutablesBlock block;

    public DataOutputStream out;

    public final static int TYPE_CLASS = 0;

    public final static int TYPE_ARRAY = 1;

    private byte[] buffer = new byte[100];

    public ImmutablesBlockWriter(DataOutputStream out, ImmutablesBlock block) {
        this.block = block;
        this.out = out;
    }

    public void write() throws IOException {
        //
        // write memory block size
        //
        long memory = block.allocatedMemory;
        // internValuePtr is the highest used slot index, so an empty block with -1 yields 0 slots.
        int nbElt = block.internValuePtr + 1;
        int nbKeys = block.content.size();

        // DataOutputStream writes big endian, so the header is always 8 + 4 + 4 = 16 bytes.
        out.writeLong(memory);
        out.writeInt(nbElt);
        out.writeInt(nbKeys);

        //
        // internValues
        //
        writeInternValues(nbElt);

        //
        // keys and values
        //
        writeKeys();
    }

    private void writeInternValues(int nbElt) throws IOException {
        for (int i = 0; i < nbElt; i++) {
            UidWeakReference ref = block.internValues[i];
            // A null or collected slot is written as the description of null, so that nbElt
            // descriptions follow the header and each immutable stays at its uid.
            Object obj = ref == null ? null : ref.get();
            writeObject(obj);
        }
    }

    private void writeKeys() throws IOException {
        Hashtable h = block.content;
        Enumeration e = h.keys();

        while (e.hasMoreElements()) {

            String key = (String) e.nextElement();
            Object value = h.get(key);

            int sz = key.length();
            // The length counts chars and writeChars emits two bytes per char, so a key "ab" takes
            // 4 + 4 bytes.
            out.writeInt(sz);
            out.writeChars(key);

            // The value is the ImmutableWrapper that store put in content, so this is the
            // wrapper's slot in internValues, not the wrapped object's.
            int uid = Immutables.getUID(value);
            out.writeInt(uid); // no ushort method in Java
        }
    }

    private void writeObject(Object obj) throws IOException {

        // get class description size
        int size = ImmutablesBlock.getDescriptionSize(obj);

        // The buffer only grows and is reused for every object; the size is asked first so the
        // native call has room to write.
        if (size > buffer.length) {
            buffer = new byte[size];
        }

        // get the object description;
        size = ImmutablesBlock.getObjectDescription(obj, buffer);

        // write the description
        out.write(buffer, 0, size);

    }

    public static final boolean TRACE = false;

    public static void printInternValues(ImmutablesBlock block, String senders) {
        System.out.println(senders);
        System.out.println("InternValues");

        UidWeakReference[] internValues = block.internValues;
        Hashtable content = block.content;

        // Slots run up to internValuePtr inclusive; never-filled slots print "null" and collected
        // ones print "garbage".
        int last = block.internValuePtr;
        for (int i = 0; i <= last; i++) {
            System.out.print(i + ": ");

            UidWeakReference ref = internValues[i];
            if (ref == null) {
                System.out.print("null");
            } else {
                Object o = ref.get();
                if (o == null) {
                    System.out.print("garbage");
                } else {
                    System.out.print(o.toString());
                    System.out.print(" UID=");
                    System.out.print(Immutables.getUID(o));
                }
            }
            System.out.println();
        }

        System.out.println("keys=" + content.size());
        Enumeration keys = content.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = content.get(key);
            // Key entries are printed with no line break between them.
            System.out.print("key=" + key.toString());

            System.out.print(" value=" + value.toString());
        }
    }

}
