package ej.bon;

/**
 * Classe using to wrap an immutable object. It allows to determine, when an
 * immutable appears more than one time in the immutable table, which index is
 * the more recent one
 */
class ImmutableWrapper {

    /** Wrapped value */
    public Object value;

    /**
     * time marker that is set at the creation of the wrapper.
     */
    public long date;

    /**
     * Cosntructs a new immutable wrapper
     * 
     * @param o
     *            the value of the imutable.
     * @param date
     *            the insertion date of the value.
     */
    public ImmutableWrapper(Object o, long date) {
        // All wrappers made by one store call share the same time value. A larger date marks the
        // more recent entry when a key appears in several blocks.
        this.value = o;
        this.date = date;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        // value must not be null here; store never wraps a null value.
        sb.append("date=").append(this.date).append(" value=").append(this.value.toString());
        return sb.toString();
    }
}
