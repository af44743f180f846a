package ej.bon;

import java.lang.ref.WeakReference;

/**
 * Weak reference to an immutable, held in the slot of ImmutablesBlock.internValues whose index is
 * the immutable's uid.
 */
class UidWeakReference extends WeakReference {

    /**
     * Constructs a weak reference to the given immutable.
     * 
     * @param o
     *            the immutable
     */
    UidWeakReference(Object o) {
        // The immutable can still be collected, and get() then returns null.
        super(o);
    }
}
