package support;

/** One camera capture as kept in the capture preferences: kind ("photo" or "video"), mime, file path, time. */
public final class CaptureEntry {
    public final String kind;
    public final String mime;
    public final String path;
    public final long time;

    public CaptureEntry(String kind, String mime, String path, long time) {
        this.kind = kind;
        this.mime = mime;
        this.path = path;
        this.time = time;
    }
}
