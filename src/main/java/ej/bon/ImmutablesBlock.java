package ej.bon;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A block of persistent immutables. If an error occurs, an ImmutablesError is
 * thrown.
 */
public class ImmutablesBlock {
    /** Keys for anonymous objects */
    public static String ANONYMOUS_KEY = "ANONYMOUS";

    /** Blocks containing Immutables */
    public static ImmutablesBlock[] Blocks;

    /**
     * Only one Erase is permit, to erase properly all immutables. If an erase
     * is in process.
     */
    public static boolean Erasing = false;

    /** Number of stores in process */
    public static int WriteCount;

    /**
     * Monitor synchronizing erase and store operations
     */
    public static Object EraseMonitor = new Object();

    /** Content of the block: keys mapped to immutable wrappers. */
    Hashtable content;

    private String name; // block name.

    /** Total allocated memory */
    long allocatedMemory;

    /** used to find the indice of one object */
    UidWeakReference[] internValues;

    int internValuePtr;

    int id; // block id

    private long size; // block size

    static { // read all information about blocks
        // Block ids are 1-based: block i is stored at Blocks[i - 1], which getBlock relies on.
        int nbBlocks = getNbBlocks();
        Blocks = new ImmutablesBlock[nbBlocks];

        // add all ImmutablesBlock to Block array
        for (int i = nbBlocks; i > 0; i--) {
            ImmutablesBlock b = new ImmutablesBlock(i, getBlockName(i), getBlockSize(i));
            b.initializeWithPersistentValues();
            Blocks[i - 1] = b;
        }

        // This runs only after every block has copied its persistent data into its own Java
        // structures.
        eraseInternalStruct(); // then suppress contents of native struct (not
                               // to allocate memory)
    }

    private ImmutablesBlock(int id, String name, long size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    private static final int DEFAULT_SIZE = 5;

    private void initialize() {
        content = new Hashtable();
        internValues = new UidWeakReference[DEFAULT_SIZE];
        // internValuePtr is the index of the last used slot and is -1 when the block is empty. The
        // writer emits internValuePtr + 1 entries.
        internValuePtr = -1; // initial size to 0, to enable intern application
                             // of Uid
        allocatedMemory = 0;
    }

    private void initializeWithPersistentValues() {
        int[] size = new int[2];
        // size[0] receives the number of immutables and size[1] the number of keys. The return
        // value is the memory already allocated.
        allocatedMemory = fillStructureSize(id, size); // obtain size of stored
                                                       // structure
        int nbImmutable = size[0]; // init * size for immutables
        int nbKey = size[1]; // init * size for keys

        content = new Hashtable();
        if (nbImmutable == 0 && nbKey == 0) {
            internValues = new UidWeakReference[DEFAULT_SIZE];
            internValuePtr = -1;
            return;
        }

        // The array is sized exactly, so the first new uid makes getUidIndex grow it by
        // DEFAULT_SIZE.
        internValues = new UidWeakReference[nbImmutable];
        internValuePtr = nbImmutable - 1;

        // allocate buffers for fill
        String[] contentsKeys = new String[nbKey];
        Object[] contentsValues = new Object[nbKey];

        // fill buffers
        Object[] immutables = getPersistentValues(id, contentsKeys, contentsValues);

        if (immutables == null) {
            // This runs from the static initializer, so a load failure surfaces when the class is
            // initialized.
            throw new ImmutablesError("impossible to load immutablesBlock " + id + " from file");
        }

        // parse immutables objects
        for (int i = 0; i < nbImmutable; i++) {
            Object o = immutables[i];
            internValues[i] = new UidWeakReference(o);
        }

        // parse hashtable's contents
        // key should be an array of string and value a corresponding array of
        // object
        int i = contentsKeys.length;
        while (--i >= 0) {
            content.put(contentsKeys[i], contentsValues[i]);
        }
    }

    /**
     * Get the corresponding block
     * 
     * @param id
     *            the block id
     * @return the block associated to the given id
     * @throws ImmutablesError
     *             id the given id is out of bounds bound
     */
    public static ImmutablesBlock getBlock(int id) throws ImmutablesError {
        // Valid ids are 1 to Blocks.length; 0 and negative ids are rejected.
        if (id <= 0 || id > Blocks.length) {
            throw new ImmutablesError("invalid block" + id);
        }
        return Blocks[id - 1];
    }

    /**
     * Get the number of Blocks
     * 
     * @return the number of blocks
     */
    public static native int getNbBlocks();

    /**
     * Serialize the objects in the hashtable.
     * 
     * @param idsAndObjects
     *            Objects to be serialized with the unique identifiants.
     * @exception ImmutablesError
     *                if the hashtable is badly formatted, the block is out of
     *                memory or the block cannot be saved.
     */
    public void store(Hashtable idsAndObjects) throws ImmutablesError {

        // A store waits while an erase runs, then counts itself so that erases wait for it. The
        // decrement sits in finally, so an error cannot leave WriteCount raised and block erases.
        synchronized (EraseMonitor) {
            while (Erasing) {
                try {
                    EraseMonitor.wait();
                } catch (InterruptedException ex) {
                }
            }
            WriteCount++; // remember that a save block is in process
        }

        // A single timestamp is shared by every wrapper in this batch.
        long time = Util.platformTimeMillis();
        int i;

        try {

            synchronized (this) {

                // content and allocatedMemory are read under the lock, once no erase can run, as
                // an erase replaces them and another store on this block adds to them.
                Hashtable h = content;
                // memory accumulates locally and is assigned to allocatedMemory only after every
                // object has been counted.
                long memory = allocatedMemory;

                Object[] anonymous;

                try {
                    // A missing anonymous entry yields null, and a value that is not an Object[]
                    // is reported as ImmutablesError.
                    anonymous = (Object[]) idsAndObjects.get(ANONYMOUS_KEY);
                } catch (ClassCastException ex) {
                    throw new ImmutablesError("Anonymous key should be an Object[]");
                }

                // copy keys and values in different tables
                int nbElts = idsAndObjects.size(); // idAndObjects.size

                String ids[] = new String[nbElts];
                Object objs[] = new Object[nbElts];

                i = -1;
                Enumeration keys = idsAndObjects.keys();
                Enumeration elts = idsAndObjects.elements();

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    Object obj = elts.nextElement();

                    // Keys with the anonymous prefix are left out here. The anonymous objects are
                    // appended below under generated keys.
                    if (!key.startsWith(ANONYMOUS_KEY)) { // skip key for
                                                          // anonymous objects
                        i++;
                        ids[i] = key;
                        objs[i] = obj;
                    }
                }

                // register anonymous immutables (no anonymous array is ignored)
                try {
                    // Without an anonymous array this throws NullPointerException, which is caught
                    // below. nbElts then stays at the table size, and the unused tail slots stay
                    // null and are skipped.
                    int nbAnonymous = anonymous.length;

                    // setup new array size to include anonymous objects
                    nbElts = i + 1 + nbAnonymous;

                    String[] tmp = new String[nbElts];
                    System.arraycopy(ids, 0, tmp, 0, i + 1); // transfert
                    ids = tmp;

                    Object[] tmpObjs = new Object[nbElts];
                    System.arraycopy(objs, 0, tmpObjs, 0, i + 1); // transfert
                    objs = tmpObjs;

                    for (int j = nbAnonymous; --j >= 0;) {
                        i++;
                        // Example: 3 named keys plus an anonymous array of 2 give nbElts = 5, with
                        // ids[3] = ANONYMOUS1 and ids[4] = ANONYMOUS0.
                        ids[i] = ANONYMOUS_KEY + j; // generated key for the
                                                    // anonymous object

                        objs[i] = anonymous[j]; // corresponding object
                    }
                } catch (NullPointerException ex) {
                }

                Object[] immutables = new Object[nbElts];

                // transform objects in immutables
                transformToImmutable(objs, immutables);

                // register each immutable and its wrapper in the block; the keys reach content
                // only once every object fits, so a store that runs out of memory adds none.
                Hashtable added = new Hashtable();
                i = nbElts;
                while (--i >= 0) { // first level for every value.

                    Object immu = immutables[i];

                    if (immu == null) {
                        continue; // null values are skipped
                    }

                    boolean dataAlreadyExists;

                    // An object that is already immutable keeps its uid. dataAlreadyExists then
                    // tells the size calculation not to count its data again.
                    if (!Immutables.isImmutable(immu)) {
                        // mark the object as immutable of this block
                        int uid = getUidIndex(immu);
                        Immutables.setImmutable(immu, id, uid);
                        dataAlreadyExists = false;
                    } else {
                        dataAlreadyExists = true;
                    }

                    String key = ids[i];
                    boolean isDefinedKeyAnonymous = key.startsWith(ANONYMOUS_KEY);
                    boolean keyAlreadyExists;
                    // Anonymous keys are always treated as already present, so no key entry is
                    // counted for them.
                    if ((!isDefinedKeyAnonymous) && h.get(key) != null || isDefinedKeyAnonymous) {
                        // the key already exists, no need of further
                        // information
                        keyAlreadyExists = true;

                    } else {
                        keyAlreadyExists = false;
                    }
                    memory += getImmutableObjectSize(id, key, immu, keyAlreadyExists, dataAlreadyExists);

                    // A size of 0 or less means no limit. A negative total is treated as overflow.
                    if ((size > 0) && ((memory > size) || (memory < 0))) { // check the block size limit if any
                        throw new ImmutablesError("Out of memory");
                    }

                    // now create wrapper if we can
                    ImmutableWrapper uWrapper = new ImmutableWrapper(immu, time);

                    // mark the wrapper as immutable of this block
                    Immutables.setImmutable(uWrapper, id, getUidIndex(uWrapper));

                    if (!isDefinedKeyAnonymous) {
                        // Anonymous objects get no key entry; they are kept only through their
                        // internValues slots.
                        added.put(key, uWrapper); // putImmutable
                    }

                    immutables[i] = null;
                }

                h.putAll(added);
                allocatedMemory = memory;
                // write immutables in file
                saveBlockOnFile();
            }
        } catch (ClassCastException cce) {
            throw new ImmutablesError("bad hashtable format");
        } finally {
            synchronized (EraseMonitor) {
                WriteCount--;
                if (WriteCount == 0) {
                    EraseMonitor.notifyAll();
                }
            }
        }
    }

    /**
     * write out all data in a specific file
     */
    private void saveBlockOnFile() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bo);
        ImmutablesBlockWriter writer = new ImmutablesBlockWriter(dos, this);
        try {
            writer.write();
        } catch (IOException e) {
            throw new ImmutablesError("IO Exception : impossible to store block on file");
        }

        byte[] bytes = bo.toByteArray();
        boolean saved = saveDataOnFile(bytes, id);

        if (saved == false) {
            throw new ImmutablesError("impossible to store block " + id + " on file");
        }

    }

    /**
     * Method use to get the id (index) of an object in the internValues buffer
     * 
     * @param notImmutable
     *            an object
     * @return an uid
     */
    private int getUidIndex(Object notImmutable) {

        UidWeakReference[] buf = internValues;
        int bsize = buf.length;
        // freePlace defaults to one past the last used slot. A null or collected slot before it is
        // reused instead, and the last such slot found wins.
        int freePlace = internValuePtr + 1;

        for (int i = 0; i <= internValuePtr; i++) {
            UidWeakReference ref = buf[i];

            if (ref == null || (ref.get() == null)) { // free place
                freePlace = i;
                continue;
            }

            if (ref.get() == notImmutable) {
                if ((Immutables.getUID(notImmutable) & 0xFFFFFFFF) != i) {
                    System.out.println("inconsistancy");
                }
                return i;
            }
        }

        // add a reference in the table
        if (freePlace < internValues.length) { // if found a hole in the table,
                                               // no need to create a new
                                               // tab.
            internValues[freePlace] = new UidWeakReference(notImmutable);

            if (internValuePtr < freePlace) {
                internValuePtr = freePlace;
            }

            return freePlace;
        } // else, we should have to realloc and copy

        // To reach this point every slot is in use, so freePlace equals bsize, and bsize is the
        // index of the new entry.
        UidWeakReference tmpInterns[] = new UidWeakReference[bsize + DEFAULT_SIZE];
        System.arraycopy(internValues, 0, tmpInterns, 0, bsize);

        tmpInterns[freePlace] = new UidWeakReference(notImmutable);

        internValues = tmpInterns;
        internValuePtr = freePlace;

        return bsize;
    }

    /**
     * API version of eraseBlock
     * 
     * @exception ImmutablesError
     *                if one reference on immutables is retained
     */
    public void erase() throws ImmutablesError {
        eraseAll(new ImmutablesBlock[] { this });
    }

    /**
     * Removal of all set of blocks.<br>
     * if there aren't any references on list, it is blanked off. If not, an
     * immutablesError is thrown and nothing will be deleted.
     * 
     * @param blocks
     *            the blocks to delete
     * @throws ImmutablesError
     *             if references remain on the blocks or a block file cannot be
     *             suppressed
     */
    public static void eraseAll(ImmutablesBlock[] blocks) throws ImmutablesError {

        synchronized (EraseMonitor) { // queue of erase
            while (Erasing) {
                try {
                    EraseMonitor.wait();
                } catch (InterruptedException ex) {
                }
            }
            // Erasing is set first so that new stores queue up, then the erase waits for running
            // stores to finish.
            Erasing = true;
            while (WriteCount > 0) {
                try {
                    EraseMonitor.wait();
                } catch (InterruptedException ex) {
                }
            }
        }

        // Unreferenced immutables are collected before the native reference check.
        System.gc(); // cleaning memory

        int nbBlocks = blocks.length;
        int[] ids = new int[nbBlocks];
        int i = nbBlocks;
        while (--i >= 0) {
            ids[i] = blocks[i].id;
        }
        boolean canErase = canEraseBlocks(ids);
        int blockVerifierFault = -1;
        if (canErase) { // erase the saved files
            // eraseSaveFile returns -1 on success, otherwise the failing block id. In-memory
            // blocks are reset only if every file was erased.
            blockVerifierFault = eraseSaveFile(ids);

            // blanks off
            if (blockVerifierFault == -1) {
                i = nbBlocks;
                while (--i >= 0) {
                    blocks[i].initialize();
                }
            }
        }

        // Erasing is cleared before any error is thrown, so waiting stores and erases always
        // resume.
        synchronized (EraseMonitor) { // queue of erase
            Erasing = false;
            EraseMonitor.notifyAll();
        }

        if (canErase == false) {
            throw new ImmutablesError("References on erased blocks.");
        }

        if (blockVerifierFault != -1) {
            throw new ImmutablesError("Fail to suppress block " + blockVerifierFault + " file");
        }
    }

    /**
     * Get the maximum size that the current block will need to save new
     * immutables.
     * 
     * @param idsAndObjects
     *            : the objects to store (if they are not already stored
     * @return the maximum size needed by the block
     * @throws ImmutablesError
     *             , if the given hashtable is not correctly written.
     */
    public long maxSize(Hashtable idsAndObjects) throws ImmutablesError {
        synchronized (this) {

            Hashtable h = content;

            int id = this.id;

            // The estimate is the header size, plus the size of each object, then adjusted by
            // getImmutablesTableFinalSize.
            long memory = getImmutablesTableHeaderSize(id);

            // parse the hashtables
            // max_size become max_size + size of the object if already exists,
            // + size of obj if non immutable, or + 0 if immutable

            try {

                Enumeration elts = idsAndObjects.elements();
                Enumeration keys = idsAndObjects.keys();

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    Object defObj = elts.nextElement();
                    if (defObj == null) {
                        continue;
                    }
                    // Each element of the anonymous array is counted as having an existing key;
                    // null elements are skipped.
                    if (key.equals(ANONYMOUS_KEY)) { // manage anonymous
                                                     // objects

                        Object[] objects = (Object[]) defObj;
                        int j = objects.length;

                        while (--j >= 0) {
                            defObj = objects[j];
                            if (defObj == null) {
                                continue;
                            }
                            boolean dataAlreadyExists = Immutables.isImmutable(defObj);
                            memory += getImmutableObjectSize(id, key, defObj, true, dataAlreadyExists);
                        }
                    } else {
                        boolean dataAlreadyExists = Immutables.isImmutable(defObj);
                        memory += getImmutableObjectSize(id, key, defObj, h.get(key) != null, dataAlreadyExists);
                    }
                }
            } catch (ClassCastException cce) {
                throw new ImmutablesError();
            }
            memory = getImmutablesTableFinalSize(id, memory);

            return memory;
        }
    }

    /**
     * Return the free block memory.
     * 
     * @return a long representing the free memory size of the block.
     */
    public long freeMemory() {

        synchronized (this) {
            // With a size of 0, which store treats as unlimited, this returns zero or a negative
            // value.
            return size - allocatedMemory;
        }
    }

    /**
     * Access to the name of a block.
     * 
     * @return the name of a block
     */
    public String name() {
        return name;
    }

    /**
     * Get the name of the block which id is id
     * 
     * @param id
     *            the block id
     * @return the name of the Block
     */
    private static native String getBlockName(int id);

    /**
     * Get the size of the memory block allocated to find new immutables.
     * 
     * @param id
     *            the block id
     * @return the size in bytes
     */
    private static native long getBlockSize(int id);

    /** Checks that no reference remains on the given blocks */
    private static native boolean canEraseBlocks(int[] ids);

    private static native int getImmutablesTableHeaderSize(int id);

    private static native int getImmutableObjectSize(int id, String key, Object defObj,
            boolean keyIsAlreadyInHashtable, boolean dataAlreadyExists);

    private static native long getImmutablesTableFinalSize(int id, long currentMem);

    private static native int transformToImmutable(Object[] objs, Object[] presObjs);

    private static native int eraseSaveFile(int[] ids);

    private static native boolean saveDataOnFile(byte[] data, int id);

    /**
     * get the description of an object (in Bon-file serialized).
     * 
     * @param obj
     *            the object to get desc
     * @param data
     *            the data where data can be written
     * @return the number of bytes of the description written in data
     */

    static native int getObjectDescription(Object obj, byte[] data);

    /**
     * get the needed size to encode an object
     * 
     * @param obj
     *            the object
     * @return the size needed to encode an object
     */
    static native int getDescriptionSize(Object obj);

    private static native long fillStructureSize(int id, int[] size);

    private static native Object[] getPersistentValues(int id, String[] keys, Object[] values);

    private static native void eraseInternalStruct();
}
