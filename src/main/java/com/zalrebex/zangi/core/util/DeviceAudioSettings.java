/*
 * Chooses audio processing settings for the current handset from a fixed table keyed on
 * Build.DEVICE, Build.MODEL or Build.BRAND. When no entry matches, it falls back to a default
 * chosen by API level. loadSettings prefers a serialized copy held in the engine's settings
 * service and uses the table only when none is stored. The constructor arguments are passed
 * through as they stand.
 */
package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.core.model.http.AudioProcessSettings;

public class DeviceAudioSettings {

    /**
     * Branches are tested top to bottom and the first match returns. A device that matches several
     * keys, such as a device name and the LGE brand, therefore gets the earlier entry, and
     * reordering branches changes the results.
     */
    public static AudioProcessSettings getDeviceSettings() {
        // Values are lowercased here, and every comparison below uses equalsIgnoreCase, so table
        // entries match regardless of case; for example, MODEL "SM-G900H" matches "sm-g900h".
        String modelName = android.os.Build.MODEL.toLowerCase();
        String deviceName = android.os.Build.DEVICE.toLowerCase();
        String brand = android.os.Build.BRAND.toLowerCase();

        // These entries compare against the device code name, not the model.
        if ("GT-S7562".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SCH-I415".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-S5300".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-S6102".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-I9070".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-I9100".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SCH-I415".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SCH-I425".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SCH-I535".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SPH-D710".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-I9300".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SAMSUNG-SGH-I747".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SPH-L710".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SPH-D710".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SGH-T999".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-I8190".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SAMSUNG-SGH-I337".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-N7000".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-N7100".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-N7105".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("SGH-T889".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-P3100".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-P7500".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-P7510".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("GT-I915".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("C6903".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if ("HTC One".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if ("MI 4W".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if ("huawei p7-l10".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if ("sm-g900h".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if ("sm-n900".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if ("D6633".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if ("D6603".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if ("D6503".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if ("kingdom_row".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings();
        } else if ("hammerhead".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings(true, 5,3);
        } else if ("Nexus 4".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings(3, 5,2,2,167,25,0,0,3,3);
        } else if ("nexus 6".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings();
        } else if("6037K".equalsIgnoreCase(modelName)) {
            return new AudioProcessSettings(true, 5,3);
        } else if("LGE".equalsIgnoreCase(brand)) {
            return new AudioProcessSettings(3, 5,7,3);
        } else if("Q391".equalsIgnoreCase(deviceName)) {
            return new AudioProcessSettings(3, 5,3,3);
        }
        // Reached only when no entry matched: API 22 and above gets one set of values, and older
        // releases get another.
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            return new AudioProcessSettings(2,4,2,2);
        } else {
            return new AudioProcessSettings(3, 5,3,3);
        }
    }

    /**
     * A stored string overrides the device table on every call once it is present. Null means
     * nothing is stored, and the call falls through to getDeviceSettings.
     */
    public static AudioProcessSettings loadSettings() {
        AudioProcessSettings result;
        // Reads from the engine's settings service rather than the storage service used elsewhere
        // in this package, so the key must match whatever writes the serialized settings.
        String settings = com.zalrebex.zangi.ZangiEngine.getInstance().getSettingsService().getString("AUDIO_SETTINGScom.beint.zangi.core.c.b", null);
        if(settings != null) {
            result = AudioProcessSettings.deserialize(settings);
        } else {
            result = getDeviceSettings();
        }
        return result;
    }
}
