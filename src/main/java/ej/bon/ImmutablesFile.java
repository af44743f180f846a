package ej.bon;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A table of immutables by key, with the names that it imports.
 */
public class ImmutablesFile {

    /** Immutables of this file, by key. */
    private Hashtable content = new Hashtable();

    /** Names imported by this file. */
    private Vector imports = new Vector();

    /**
     * Returns the immutable stored under the given key.
     * 
     * @param key
     *            the key
     * @return the immutable
     * @exception NullPointerException
     *                if the key is null
     * @exception NoSuchElementException
     *                if no immutable is stored under the key
     */
    public Object get(String key) {
        // Hashtable holds no null values, so null here only means the key is absent. A null key
        // throws NullPointerException inside Hashtable.get.
        Object value = content.get(key);
        if (value == null) {
            throw new NoSuchElementException(key);
        }
        return value;
    }

    /**
     * Stores an immutable under the given key.
     * 
     * @param key
     *            the key
     * @param value
     *            the immutable
     * @param isPrivate
     *            whether the entry is private to this file; Immutables also
     *            copies public entries into its initial public file
     */
    public void put(String key, Object value, boolean isPrivate) {
        // A null key or value throws NullPointerException. A key already present has its value
        // replaced.
        content.put(key, value);
    }

    /**
     * Records the name of an import of this file.
     * 
     * @param name
     *            the imported name
     */
    public void addImport(String name) {
        // A name added twice is recorded twice.
        imports.addElement(name);
    }

    /**
     * Returns the keys of this file.
     * 
     * @return the keys, in no given order
     */
    public String[] allIDs() {
        // The array is sized once from content.size(), and the loop fills it in the Hashtable's
        // enumeration order.
        String[] ids = new String[content.size()];
        int i = 0;
        Enumeration e = content.keys();
        while (e.hasMoreElements()) {
            ids[i++] = (String) e.nextElement();
        }
        return ids;
    }
}
