package unnamed;

/**
 * Parameter type of LoadException(LoadReason[, String]).
 */
final class LoadReason {
}
