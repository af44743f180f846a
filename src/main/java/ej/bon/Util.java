package ej.bon;

/**
 * Platform services used by the immutables.
 */
public class Util {

    /**
     * Returns the platform's time.
     * 
     * @return the platform's time in milliseconds
     */
    public static long platformTimeMillis() {
        // Wall-clock milliseconds, so two calls in the same millisecond give equal dates.
        return System.currentTimeMillis();
    }
}
