/*
 * Pins DeviceHasher's id rules. isValid accepts 8 to 64 characters and refuses spaces and '$'.
 * fromAndroidId turns a non-blank Android ID into the first 16 bytes of its SHA-256 in hex,
 * grouped 8-4-4-4-12 like a UUID, and gives null for null or blank input.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceHasherTest {
    @Test
    public void validIdsAreEightToSixtyFourSafeCharacters() {
        assertTrue(DeviceHasher.isValid("a-b_C-9x"));
        assertTrue(DeviceHasher.isValid("x".repeat(64)));
        assertFalse(DeviceHasher.isValid(null));
        // Eight spaces have a valid length, but a space is not an allowed character.
        assertFalse(DeviceHasher.isValid("        "));
        assertFalse(DeviceHasher.isValid("abc def12"));
        assertFalse(DeviceHasher.isValid("abc$defgh"));
        assertFalse(DeviceHasher.isValid("1234567"));
        assertFalse(DeviceHasher.isValid("x".repeat(65)));
    }

    @Test
    public void androidIdBecomesTheUuidFormOfItsSha256() {
        // SHA-256("abc") = ba7816bf8f01cfea414140de5dae2223b00361a3...
        assertEquals("ba7816bf-8f01-cfea-4141-40de5dae2223", DeviceHasher.fromAndroidId("abc"));
        assertNull(DeviceHasher.fromAndroidId(null));
        assertNull(DeviceHasher.fromAndroidId("  "));
    }
}
