/*
 * Checked exception that carries a LoadReason, with an optional message, for load failures.
 */
package unnamed;

public final class LoadException extends Exception {

    public final LoadReason reason;

    public LoadException(LoadReason reason) {
        this.reason = reason;
    }

    public LoadException(LoadReason reason, String message) {
        super(message);
        this.reason = reason;
    }
}
