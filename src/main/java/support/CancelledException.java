package support;

/** A download stopped by the page's cancel call. */
public class CancelledException extends Exception {
    public CancelledException() {
        super("cancelled");
    }
}
