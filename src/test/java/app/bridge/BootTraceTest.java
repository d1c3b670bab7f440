/*
 * Checks how BootTrace.isFlagSet reads the space-separated flags string: an exact name=1 token
 * counts, while "=0", "=10" and a bare name do not. flags is static, so it is reset after each
 * test.
 */
package app.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BootTraceTest {
    @After
    public void clearFlags() {
        BootTrace.flags = "";
    }

    @Test
    public void onlyNameEqualsOneSetsAFlag() {
        BootTrace.flags = "wasm=1  native=0 prewarm=10 noearly";
        assertTrue(BootTrace.isFlagSet("wasm"));
        assertFalse(BootTrace.isFlagSet("native"));
        assertFalse(BootTrace.isFlagSet("prewarm"));
        assertFalse(BootTrace.isFlagSet("noearly"));
        BootTrace.flags = "";
        assertFalse(BootTrace.isFlagSet("wasm"));
    }
}
