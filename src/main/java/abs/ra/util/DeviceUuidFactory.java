/*
 * Builds the device UUID once per process and caches it in a static field, so every later
 * constructor call and getDeviceUuid reuse that value.
 */
package abs.ra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A UUID that stays the same for this device: derived from ANDROID_ID (a random one when that is
 * missing or the known broken value) and kept in SharedPreferences.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";
    /**
     * volatile makes the double-checked locking in the constructor publish the fully built UUID to
     * other threads.
     */
    private static volatile UUID uuid;

    public DeviceUuidFactory(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);
                    // A stored id always wins, so a random fallback UUID stays the same across
                    // restarts once it has been saved.
                    if (id != null) {
                        uuid = UUID.fromString(id);
                    } else {
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always maps
                        // to the same UUID.
                        uuid = androidId != null && !androidId.isEmpty() && !BROKEN_ANDROID_ID.equals(androidId)
                                ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                                : UUID.randomUUID();
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
                    }
                }
            }
        }
    }

    /**
     * Returns null until a DeviceUuidFactory has been constructed in this process.
     */
    public UUID getDeviceUuid() {
        return uuid;
    }
}
