package support;

/** A URL (or a redirect's target) outside the allowed origins. */
public class UntrustedException extends Exception {
    public UntrustedException() {
        super("untrusted origin");
    }
}
