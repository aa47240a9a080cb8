package dev.raltelio;

/**
 * Base of the companions that log: getTag() is the simple name of the class holding the companion
 * (or of the class itself); DEBUG turns the debug logging on.
 */
public class TaggedLogger {
    public static boolean DEBUG = false;

    public String getTag() {
        Class<?> outer = getClass().getEnclosingClass();
        return (outer != null ? outer : getClass()).getSimpleName();
    }
}
