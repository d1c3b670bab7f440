package capture;

import support.CaptureEntry;

/** Receives a capture that was copied into a capture file, under the given prefix. */
public interface CaptureResultCallback {
    void onCaptured(String prefix, CaptureEntry entry);
}
