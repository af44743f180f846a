/*
 * Stand-in for the virtual machine that provides the native methods of ej.bon on the library's own
 * platform; that machine is not rebuilt here. stubs/virtual_machine_stand_in.c hands each native
 * call on to the static method of the same name and signature here, so that the library's own code
 * runs on an ordinary JVM. Immutables stay in the ordinary heap; a table of weak references, by
 * identity, marks them, so the collector frees them as the machine does, and each block is saved
 * to a file of its own, read back at the next start. The machine's scan of the heap for references
 * to erased blocks is not rebuilt.
 *
 * Settings, as system properties:
 * - ej.bon.blocks: the blocks, as name:size pairs separated by commas (size 0: no limit)
 * - ej.bon.folder: the folder of the block files (default: blocks)
 * - ej.bon.initialSize: the size that Immutables.totalMemory reports (default: 0)
 */
package ej.bon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Java half of the stand-in for the virtual machine behind ej.bon's native methods.
 */
class VirtualMachineStandIn {

    /** Kind byte of the description of an ImmutableWrapper: its date, block id and uid of its value. */
    static final int KIND_WRAPPER = 'W';

    /** Kind byte of the description of any other object: its Java serialization. */
    static final int KIND_SERIALIZED = 'S';

    /** Size of a description's kind byte and length. */
    static final int DESCRIPTION_HEADER_SIZE = 1 + 4;

    /** Size of the description of an ImmutableWrapper. */
    static final int WRAPPER_SIZE = DESCRIPTION_HEADER_SIZE + 8 + 4 + 4;

    /** Size of the header that ImmutablesBlockWriter writes: memory, slot count, key count. */
    static final int TABLE_HEADER_SIZE = 8 + 4 + 4;

    /** Names of the blocks; block id i is at index i - 1. */
    private static String[] names;

    /** Size limits of the blocks; block id i is at index i - 1. */
    private static long[] sizes;

    /** Folder of the block files. */
    private static File folder = new File(System.getProperty("ej.bon.folder", "blocks"));

    /** Vectors of the Marks of the immutables, by the identity hash code of the immutable. */
    private static Hashtable marks = new Hashtable();

    /** The block files read at start, by Integer block id, until eraseInternalStruct. */
    private static Hashtable stored = new Hashtable();

    /**
     * The mark of an immutable: a weak reference to it, with its block id and uid.
     */
    private static class Mark extends WeakReference {

        /** The block id and the uid. */
        int[] mark;

        /**
         * Marks obj.
         */
        Mark(Object obj, int[] mark) {
            super(obj);
            this.mark = mark;
        }
    }

    /**
     * What was read of one block's file.
     */
    private static class StoredBlock {

        /** The objects described, indexed by uid; wrappers have no value yet. */
        Object[] objects;

        /** For each wrapper in objects, the int[] { block id, uid } of its value; else null. */
        int[][] values;

        /** The keys. */
        String[] keys;

        /** The uid of each key's wrapper. */
        int[] uids;
    }

    static {
        String setting = System.getProperty("ej.bon.blocks", "");
        String[] pairs = setting.length() == 0 ? new String[0] : setting.split(",");
        names = new String[pairs.length];
        sizes = new long[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            int colon = pairs[i].lastIndexOf(':');
            names[i] = pairs[i].substring(0, colon).trim();
            sizes[i] = Long.parseLong(pairs[i].substring(colon + 1).trim());
        }
    }

    /**
     * Puts o under key in the initial public file, as a public entry.
     */
    static void atPut(String key, Object o) {
        Immutables.InitialPublicFile.put(key, o, false);
    }

    /**
     * Tells whether o is marked as an immutable.
     */
    static synchronized boolean isImmutable(Object o) {
        return mark(o) != null;
    }

    /**
     * Marks obj as the immutable of the given block with the given uid.
     */
    static synchronized void setImmutable(Object obj, int blockID, int uid) {
        Mark mark = mark(obj);
        if (mark != null) {
            mark.mark = new int[] { blockID, uid };
            return;
        }
        Integer hash = Integer.valueOf(System.identityHashCode(obj));
        Vector list = (Vector) marks.get(hash);
        if (list == null) {
            list = new Vector();
            marks.put(hash, list);
        }
        list.addElement(new Mark(obj, new int[] { blockID, uid }));
    }

    /**
     * Returns the uid of an immutable, or -1 for an object that is not one.
     */
    static synchronized int getUID(Object obj) {
        Mark mark = mark(obj);
        return mark == null ? -1 : mark.mark[1];
    }

    /**
     * Returns the block id of an immutable, or -1 for an object that is not one.
     */
    static synchronized int getBlockID(Object obj) {
        Mark mark = mark(obj);
        return mark == null ? -1 : mark.mark[0];
    }

    /**
     * Returns the size set by ej.bon.initialSize.
     */
    static long getInitialImmutablesSize() {
        return Long.getLong("ej.bon.initialSize", 0).longValue();
    }

    /**
     * Returns the number of blocks set by ej.bon.blocks.
     */
    static int getNbBlocks() {
        return names.length;
    }

    /**
     * Returns the name of the block with the given id.
     */
    static String getBlockName(int id) {
        return names[id - 1];
    }

    /**
     * Returns the size limit of the block with the given id (0: no limit).
     */
    static long getBlockSize(int id) {
        return sizes[id - 1];
    }

    /**
     * The machine's scan of the heap for remaining references is not rebuilt: always true.
     */
    static boolean canEraseBlocks(int[] ids) {
        return true;
    }

    /**
     * Returns the size of the header of a block's file.
     */
    static int getImmutablesTableHeaderSize(int id) {
        return TABLE_HEADER_SIZE;
    }

    /**
     * Returns the bytes that storing defObj under key adds to a block's file: the key's entry when
     * the key is new, the data's description when the data is new, and the new wrapper's
     * description.
     */
    static int getImmutableObjectSize(int id, String key, Object defObj, boolean keyIsAlreadyInHashtable,
            boolean dataAlreadyExists) {
        int size = WRAPPER_SIZE;
        if (!keyIsAlreadyInHashtable) {
            size += 4 + 2 * key.length() + 4; // char count, chars, uid
        }
        if (!dataAlreadyExists) {
            size += getDescriptionSize(defObj);
        }
        return size;
    }

    /**
     * Returns currentMem: nothing follows the keys in a block's file.
     */
    static long getImmutablesTableFinalSize(int id, long currentMem) {
        return currentMem;
    }

    /**
     * Immutables stay in the ordinary heap, so each object stands for itself.
     */
    static int transformToImmutable(Object[] objs, Object[] presObjs) {
        System.arraycopy(objs, 0, presObjs, 0, objs.length);
        return objs.length;
    }

    /**
     * Deletes the files of the given blocks and forgets their immutables.
     * 
     * @return -1, or the id of the block whose file could not be deleted
     */
    static synchronized int eraseSaveFile(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            File file = file(ids[i]);
            if (file.exists() && !file.delete()) {
                return ids[i];
            }
            Enumeration lists = marks.elements();
            while (lists.hasMoreElements()) {
                Vector list = (Vector) lists.nextElement();
                for (int m = list.size(); --m >= 0;) {
                    if (((Mark) list.elementAt(m)).mark[0] == ids[i]) {
                        list.removeElementAt(m);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Writes the file of the given block.
     * 
     * @return true once written, false if it could not be
     */
    static boolean saveDataOnFile(byte[] data, int id) {
        try {
            folder.mkdirs();
            Files.write(file(id).toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the description of obj into data.
     * 
     * @return the size of the description
     */
    static int getObjectDescription(Object obj, byte[] data) {
        byte[] description = describe(obj);
        System.arraycopy(description, 0, data, 0, description.length);
        return description.length;
    }

    /**
     * Returns the size of the description of obj.
     */
    static int getDescriptionSize(Object obj) {
        return describe(obj).length;
    }

    /**
     * Reads the file of a block, as ImmutablesBlockWriter wrote it, and keeps what it read until
     * eraseInternalStruct. A block with no file has 0 objects, 0 keys and 0 memory.
     * 
     * @param size
     *            receives the number of objects described and the number of keys
     * @return the memory that the block had allocated
     * @throws ImmutablesError
     *             if the file cannot be read
     */
    static long fillStructureSize(int id, int[] size) {
        File file = file(id);
        size[0] = 0;
        size[1] = 0;
        if (!file.exists()) {
            return 0;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
            long memory = in.readLong();
            int slots = in.readInt();
            StoredBlock block = new StoredBlock();
            block.keys = new String[in.readInt()];
            block.uids = new int[block.keys.length];
            block.objects = new Object[slots];
            block.values = new int[slots][];
            for (int n = 0; n < slots; n++) {
                int kind = in.read();
                byte[] description = new byte[in.readInt()];
                in.readFully(description);
                DataInputStream fields = new DataInputStream(new ByteArrayInputStream(description));
                if (kind == KIND_WRAPPER) {
                    block.objects[n] = new ImmutableWrapper(null, fields.readLong());
                    block.values[n] = new int[] { fields.readInt(), fields.readInt() };
                } else {
                    block.objects[n] = new ObjectInputStream(fields).readObject();
                }
            }
            for (int k = 0; k < block.keys.length; k++) {
                char[] chars = new char[in.readInt()];
                for (int c = 0; c < chars.length; c++) {
                    chars[c] = in.readChar();
                }
                block.keys[k] = new String(chars);
                block.uids[k] = in.readInt();
            }
            stored.put(Integer.valueOf(id), block);
            size[0] = slots;
            size[1] = block.keys.length;
            return memory;
        } catch (IOException | ClassNotFoundException e) {
            throw new ImmutablesError("cannot read " + file + ": " + e);
        }
    }

    /**
     * Fills keys with the keys of a block read by fillStructureSize and values with their
     * wrappers, and marks each object read as the immutable of that block with its uid.
     * 
     * @return the objects read, indexed by uid
     */
    static Object[] getPersistentValues(int id, String[] keys, Object[] values) {
        StoredBlock block = (StoredBlock) stored.get(Integer.valueOf(id));
        for (int i = 0; i < block.objects.length; i++) {
            if (block.objects[i] != null) { // null: an empty slot
                setImmutable(block.objects[i], id, i);
            }
        }
        for (int k = 0; k < keys.length; k++) {
            keys[k] = block.keys[k];
            values[k] = block.objects[block.uids[k]];
        }
        return block.objects;
    }

    /**
     * Sets the value of each wrapper read to the object of the block and uid that its description
     * names, then drops what was read.
     */
    static void eraseInternalStruct() {
        Enumeration blocks = stored.elements();
        while (blocks.hasMoreElements()) {
            StoredBlock block = (StoredBlock) blocks.nextElement();
            for (int i = 0; i < block.objects.length; i++) {
                int[] value = block.values[i];
                if (value != null) {
                    StoredBlock valueBlock = (StoredBlock) stored.get(Integer.valueOf(value[0]));
                    ((ImmutableWrapper) block.objects[i]).value = valueBlock.objects[value[1]];
                }
            }
        }
        stored.clear();
    }

    /**
     * Returns the mark of obj, or null for an object that is not an immutable, and drops the marks
     * of collected immutables that it meets.
     */
    private static Mark mark(Object obj) {
        Vector list = (Vector) marks.get(Integer.valueOf(System.identityHashCode(obj)));
        for (int m = list == null ? 0 : list.size(); --m >= 0;) {
            Object marked = ((Mark) list.elementAt(m)).get();
            if (marked == null) {
                list.removeElementAt(m);
            } else if (marked == obj) {
                return (Mark) list.elementAt(m);
            }
        }
        return null;
    }

    /**
     * Returns the file of the given block.
     */
    private static File file(int id) {
        return new File(folder, names[id - 1] + ".blk");
    }

    /**
     * Returns the description of obj: a kind byte, the length of what follows, then for an
     * ImmutableWrapper its date and the block id and uid of its value, and for any other object, or
     * null for an empty slot, its Java serialization.
     * 
     * @throws ImmutablesError
     *             if obj cannot be serialized
     */
    private static byte[] describe(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (obj instanceof ImmutableWrapper) {
                ImmutableWrapper wrapper = (ImmutableWrapper) obj;
                out.writeByte(KIND_WRAPPER);
                out.writeInt(WRAPPER_SIZE - DESCRIPTION_HEADER_SIZE);
                out.writeLong(wrapper.date);
                out.writeInt(getBlockID(wrapper.value));
                out.writeInt(getUID(wrapper.value));
            } else {
                ByteArrayOutputStream serialized = new ByteArrayOutputStream();
                ObjectOutputStream objects = new ObjectOutputStream(serialized);
                objects.writeObject(obj);
                objects.close();
                out.writeByte(KIND_SERIALIZED);
                out.writeInt(serialized.size());
                serialized.writeTo(out);
            }
        } catch (IOException e) {
            throw new ImmutablesError("cannot describe " + obj + ": " + e);
        }
        return bytes.toByteArray();
    }
}
