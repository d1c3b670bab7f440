/*
 * Checks that LruMap holds at most 64 entries and evicts the eldest on the 65th put. With access
 * order true, reading key 0 moves it to the young end, so key 1 is evicted instead. With insertion
 * order, the read is ignored and key 0 goes.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LruMapTest {
    @Test
    public void past64EntriesTheEldestGoes_recentlyReadCountsUnderAccessOrder() {
        LruMap<Integer, String> inserted = new LruMap<>(16, 0.75f, false);
        LruMap<Integer, String> accessed = new LruMap<>(16, 0.75f, true);
        for (int i = 0; i < 64; i++) {
            inserted.put(i, "v" + i);
            accessed.put(i, "v" + i);
        }
        inserted.get(0);
        accessed.get(0);
        inserted.put(64, "v64");
        accessed.put(64, "v64");
        assertEquals(64, inserted.size());
        assertFalse(inserted.containsKey(0));
        assertTrue(accessed.containsKey(0));
        assertFalse(accessed.containsKey(1));
    }
}
