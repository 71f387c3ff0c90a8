/*
 * Adds this phone's description to a portal form, so the website's device list can tell paired
 * phones apart: a readable device name, manufacturer, model, Android release and API level, and
 * the app's version name and code from BuildConfig. ApiClient calls append on the pairing and
 * account requests; values the platform leaves unset are sent as empty strings.
 */
package com.sellelio.companion.network;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.sellelio.companion.BuildConfig;

import java.util.Locale;
import java.util.Map;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * Puts the device fields into the given form map, replacing any earlier values under the same
     * keys.
     */
    public static void append(Context context, Map<String, String> form) {
        String manufacturer = safe(Build.MANUFACTURER);
        String model = safe(Build.MODEL);
        form.put("device_name", deviceName(context, manufacturer, model));
        form.put("device_manufacturer", manufacturer);
        form.put("device_model", model);
        form.put("android_version", safe(Build.VERSION.RELEASE));
        form.put("android_sdk", Integer.toString(Build.VERSION.SDK_INT));
        form.put("app_version", BuildConfig.VERSION_NAME);
        form.put("app_version_code", Integer.toString(BuildConfig.VERSION_CODE));
    }

    /**
     * The name the owner gave the phone in system settings when there is one, otherwise
     * manufacturer and model, without repeating the manufacturer when the model already starts
     * with it ("samsung" + "SM-A155F" gives "samsung SM-A155F", "Google" + "Google Pixel 8"
     * gives "Google Pixel 8").
     */
    private static String deviceName(Context context, String manufacturer, String model) {
        String named = null;
        try {
            named = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (RuntimeException ignored) {
            // Some devices restrict this setting; the model name is used instead.
        }
        if (named != null && !named.trim().isEmpty()) return named.trim();
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) return model;
        return (manufacturer + " " + model).trim();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
