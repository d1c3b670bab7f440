/*
 * The device id rules of FizzDevicePlugin: which ids are kept, and the id derived from ANDROID_ID.
 */
package app.bridge;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.regex.Pattern;

public final class DeviceHasher {
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_-]{8,64}");

    private DeviceHasher() {
    }

    /** Non-blank, no spaces, 8 to 64 of letters, digits, '-' and '_'. */
    public static boolean isValid(String id) {
        return id != null && VALID.matcher(id).matches();
    }

    /** The first 16 bytes of the SHA-256 of ANDROID_ID in UUID form; null for null or blank. */
    public static String fromAndroidId(String androidId) {
        if (androidId == null || androidId.isBlank()) return null;
        try {
            ByteBuffer hash = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256")
                    .digest(androidId.getBytes(StandardCharsets.UTF_8)));
            return new UUID(hash.getLong(), hash.getLong()).toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
