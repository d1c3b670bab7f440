package app.bridge;

/** A download answered with an HTTP status other than the one expected; {@code code} is that status. */
public class StatusException extends Exception {
    public final int code;

    public StatusException(int code) {
        super("HTTP " + code);
        this.code = code;
    }
}
