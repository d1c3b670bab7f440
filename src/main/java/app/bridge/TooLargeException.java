package app.bridge;

/** A body (declared or counted) over the caller's size limit. */
public class TooLargeException extends Exception {
    public TooLargeException() {
        super("too large");
    }
}
