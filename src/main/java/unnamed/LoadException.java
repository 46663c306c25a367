package unnamed;

public final class LoadException extends Exception {

    public LoadException(LoadReason reason) {
    }

    public LoadException(LoadReason reason, String message) {
        super(message);
    }
}
