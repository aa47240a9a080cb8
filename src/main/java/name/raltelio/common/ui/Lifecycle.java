/*
 * Holds the Listener marker, which has no methods; the private constructor prevents instances.
 */
package name.raltelio.common.ui;

/**
 * Lifecycle hooks of objects that an activity owns.
 */
public final class Lifecycle {
    private Lifecycle() {}

    /**
     * Marks an object that the owner resumes with its context and pauses with it.
     */
    public interface Listener {
    }
}
