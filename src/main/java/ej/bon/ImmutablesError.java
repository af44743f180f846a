package ej.bon;

/**
 * Error thrown when immutables cannot be stored, loaded or erased.
 */
public class ImmutablesError extends Error {

    /**
     * Constructs an ImmutablesError with no detail message.
     */
    public ImmutablesError() {
        // As an Error, it needs no throws clause and passes catch (Exception) blocks.
        super();
    }

    /**
     * Constructs an ImmutablesError with the given detail message.
     * 
     * @param message
     *            the detail message
     */
    public ImmutablesError(String message) {
        super(message);
    }
}
