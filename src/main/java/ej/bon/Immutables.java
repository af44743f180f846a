package ej.bon;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The special class allowing to add certified objects in memory It is not
 * possible to create instances of this class
 */
public class Immutables {

    /** File containing the public immutables */
    public static ImmutablesFile InitialPublicFile = new ImmutablesFile();

    /**
     * Files created with newFile, indexed by their file id.
     */
    public static Vector Files = new Vector();

    /**
     * Puts an immutable under the given key.
     */
    public static native void atPut(String key, Object o);

    /**
     * Method to get the immutable of the given ID.
     * 
     * @param ID
     *            Identifiant of the immutable
     * @return An immutable object
     * @exception NullPointerException
     *                If the specified key is null
     */
    public static Object get(String ID) {
        ImmutablesBlock[] bArray = ImmutablesBlock.Blocks;
        Object result = null;
        long date = 0;

        if (bArray != null) {
            int i = bArray.length;
            // Blocks are scanned from last to first. The comparison is strict, so on equal dates
            // the block with the higher index is kept.
            while (--i >= 0) {
                ImmutablesBlock b = bArray[i];
                if (b != null) { // blocks can be null
                    // Holding the block's lock keeps a store on the same block from changing
                    // content while it is read.
                    synchronized (b) {

                        if (b.content == null) { // block
                                                 // empty
                            continue;
                        }

                        Object o = b.content.get(ID);

                        if (o != null) {
                            ImmutableWrapper immuWrapper = (ImmutableWrapper) o;
                            // date starts at 0, so a wrapper whose date is 0 or negative is never
                            // selected.
                            if (immuWrapper.date > date) {

                                // only the newest immutable may be obtained
                                result = immuWrapper.value;
                                date = immuWrapper.date;
                            }
                        }
                    }
                }
            }
        }

        if (result != null) {
            return result;
        }
        return InitialPublicFile.get(ID);
    }

    /**
     * Method to put an immutable on memory. Always fails with an
     * OutOfMemoryError.
     */
    public static void put(String ID, Object value) {
        throw new OutOfMemoryError();
    }

    /**
     * Method to put some immutables on memory. Always fails with an
     * OutOfMemoryError.
     */
    public static void putAll(Hashtable table) {
        throw new OutOfMemoryError();
    }

    /**
     * A key counts as defined if it is found in file fileID or, with globalAccess, in the initial
     * public file. Absence is signalled by NoSuchElementException, not by null.
     */
    private static boolean isDefined(String key, int fileID, boolean globalAccess) {
        try {
            basicAt(key, fileID);
        } catch (NoSuchElementException e) {
            if (globalAccess) {
                try {
                    InitialPublicFile.get(key);
                } catch (NoSuchElementException e1) {
                    return false;
                }
            } else {
                return false;
            }

        }
        return true;
    }

    private static int newFile() {
        ImmutablesFile file = new ImmutablesFile();
        // The id is the Vector index before insertion, so ids run 0, 1, 2 and stay valid only
        // while no element is removed.
        int id = Files.size();
        Files.addElement(file);
        return id;
    }

    private static Object basicAt(String key, int fileID) {
        // An unknown fileID throws ArrayIndexOutOfBoundsException from Vector.elementAt.
        ImmutablesFile file = (ImmutablesFile) Files.elementAt(fileID);
        return file.get(key);
    }

    private static void atPutOn(String key, Object value, boolean isPrivate, int fileID) {

        ImmutablesFile file = (ImmutablesFile) Files.elementAt(fileID);
        file.put(key, value, isPrivate);

        // public objects are also registered in the initial public file
        if (!isPrivate) {
            // Public entries are stored both in their own file and in InitialPublicFile, which
            // makes them reachable through global access.
            InitialPublicFile.put(key, value, isPrivate);
        }
    }

    private static void addImport(String name, int fileID) {
        ImmutablesFile file = (ImmutablesFile) Files.elementAt(fileID);
        file.addImport(name);
    }

    /**
     * Test if an Object is immutable.
     * 
     * @param o
     *            obj to test
     * @return <code>true</code> if the argument is immutable or
     *         <code>false</code> otherwise
     */
    public static native boolean isImmutable(Object o);

    /**
     * Marks an object as immutable of the given block with the given uid.
     * 
     * @param obj
     *            the immutable
     * @param uid
     *            a senseless identifiant
     * @param blockID
     *            block identifiant
     */
    static native void setImmutable(Object obj, int blockID, int uid);

    /**
     * Return the id stored in the immutable descriptor address table.
     * 
     * @param obj
     *            the immutable object
     * @return a value to use as an uid
     */
    static native int getUID(Object obj);

    /**
     * Return the id of the block of this immutable (block index)
     * 
     * @param obj
     *            the object
     * @return a block ID
     */
    static native int getBlockID(Object obj);

    /**
     * Get all keys used for mapping the immutables.
     * 
     * @return the array of unique identifier of all existing immutables
     */
    public static String[] allIDs() {
        Object value = new Object();
        Hashtable tmpTable = new Hashtable();

        // add the public file ids
        String[] initialIDs = InitialPublicFile.allIDs();
        // Only the keys matter, and one shared dummy value is used, so an id present in several
        // files or blocks appears once.
        for (int i = initialIDs.length; --i >= 0;) {
            tmpTable.put(initialIDs[i], value);
        }

        // put each id of each block in the table
        ImmutablesBlock[] bArray = ImmutablesBlock.Blocks;
        // Every block and its content must be non-null here; a null one throws
        // NullPointerException.
        int j = bArray.length;
        while (--j >= 0) {
            ImmutablesBlock b = bArray[j];
            Hashtable h = b.content;
            Enumeration e = h.keys();

            // put each id of this block in the tmpTable
            while (e.hasMoreElements()) {
                tmpTable.put(e.nextElement(), value);
            }
        }

        int nbKeys = tmpTable.size();

        // construct array according to the table size
        int index = -1;
        // The array size equals the distinct key count, so index ends at nbKeys - 1. The order
        // follows Hashtable enumeration, not insertion.
        String[] allIds = new String[nbKeys];

        Enumeration e = tmpTable.keys();

        while (e.hasMoreElements()) {
            index++;
            allIds[index] = (String) e.nextElement();
        }
        return allIds;
    }

    /**
     * Return the free immutable table memory.
     * 
     * @return always 0.
     */
    public static long freeMemory() {
        return 0; // meaningless
    }

    /**
     * Return the total immutable table memory size.
     * 
     * @return a long representing the immutable table's memory size.
     */
    public static long totalMemory() {
        return getInitialImmutablesSize();
    }

    /**
     * Get the initial size of the immutable table, reserved for the implicit
     * const file.
     * 
     * @return the initial size of the immutable table, reserved for the
     *         implicit const file.
     */
    private static native long getInitialImmutablesSize();

}
