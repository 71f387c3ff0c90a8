/*
 * Keeps settings in one private SharedPreferences file: portal connection data, the device token,
 * profile text, feature toggles and the sender lists. Connection methods share one static lock, so
 * the base URL, admin path and token are written and read as a unit. The token is stored only as a
 * TokenVault envelope, and an older plaintext value is moved over on first read. Sender names are
 * matched by a lowercased alphanumeric key and mapped through a fixed alias table to one display
 * spelling. isSenderActive, setSenderActive, getActiveSenders, getAvailableSenders and
 * addCustomSender first run a one-time migration of the stored sets.
 */
package com.sellelio.companion.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sellelio.companion.network.PortalAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PrefManager {
    private static final String PREF_NAME = "profess0rpay_prefs";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_ADMIN_PATH = "admin_path";
    /**
     * Legacy plaintext token key; getToken moves any value found here into the encrypted key and
     * deletes it.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SECURE_TOKEN = "encrypted_device_token_v1";
    /**
     * Static, so every PrefManager instance shares it; it keeps token migration and the three
     * connection fields from interleaving between threads.
     */
    private static final Object CONNECTION_LOCK = new Object();
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_SERVICE_ENABLED = "service_enabled";
    private static final String KEY_SMS_ENABLED = "sms_enabled";
    private static final String KEY_NOTIF_ENABLED = "notif_enabled";
    private static final String KEY_ACTIVE_SENDERS = "active_senders";
    private static final String KEY_CUSTOM_SENDERS = "custom_senders";
    private static final String KEY_BATTERY_OPT_ENABLED = "battery_opt_enabled";
    private static final String KEY_STRICT_SENDERS_MIGRATED = "strict_case_senders_v7";
    
    // Default sender list with its exact display style/case
    private static final List<String> DEFAULT_SENDERS = Arrays.asList(
        "16216", "AB BANK", "AB BANK PLC", "BANK ASIA", "bKash", "BRAC BANK", "Cellfin",
        "CITY BANK", "DHAKA BANK", "EBL", "IBBL", "IslamiBank", "NAGAD", "PathaoPay",
        "TallyPay", "Tap", "UCB", "Upay", "mCash", "OK Wallet", "iPay"
    );

    /**
     * Keys are the canonicalSenderKey forms of every registered spelling, and values are the
     * display spelling; the table is fixed once the class loads.
     */
    private static final Map<String, String> ALIAS_TO_DISPLAY = buildAliasMap();

    private static Map<String, String> buildAliasMap() {
        Map<String, String> m = new LinkedHashMap<>();
        registerAliases(m, "16216", "16216", "Rocket", "DBBL");
        registerAliases(m, "AB BANK", "AB BANK", "ABBANK", "AB Bank");
        registerAliases(m, "AB BANK PLC", "AB BANK PLC", "ABBANKPLC", "AB Bank PLC");
        registerAliases(m, "BANK ASIA", "BANK ASIA", "BANKASIA", "Bank Asia");
        registerAliases(m, "bKash", "bKash");
        registerAliases(m, "BRAC BANK", "BRAC BANK", "BRACBANK", "BRAC Bank");
        registerAliases(m, "Cellfin", "Cellfin");
        registerAliases(m, "CITY BANK", "CITY BANK", "CITYBANK", "City Bank");
        registerAliases(m, "DHAKA BANK", "DHAKA BANK", "DHAKABANK", "Dhaka Bank");
        registerAliases(m, "EBL", "EBL", "Eastern Bank");
        registerAliases(m, "IBBL", "IBBL", "IBBL .");
        registerAliases(m, "IslamiBank", "IslamiBank", "Islami Bank");
        registerAliases(m, "NAGAD", "NAGAD", "Nagad");
        registerAliases(m, "PathaoPay", "PathaoPay", "Pathao Pay", "Pathao.Pay", "Pathao Pay.");
        registerAliases(m, "TallyPay", "TallyPay", "Tally Pay", "TeleCash");
        registerAliases(m, "Tap", "Tap", "Tap.");
        registerAliases(m, "UCB", "UCB", "UCBL");
        registerAliases(m, "Upay", "Upay");
        registerAliases(m, "mCash", "mCash", "16259");
        registerAliases(m, "OK Wallet", "OK Wallet", "OKWallet", "01847-348685");
        registerAliases(m, "iPay", "iPay", "09638-900800");
        return Collections.unmodifiableMap(m);
    }

    /**
     * The canonical name is registered as its own alias, so its key resolves to itself.
     */
    private static void registerAliases(Map<String, String> map, String canonical, String... aliases) {
        map.put(canonicalSenderKey(canonical), canonical);
        for (String alias : aliases) {
            map.put(canonicalSenderKey(alias), canonical);
        }
    }

    /**
     * Returns "" for null or blank input, the table's display spelling when the trimmed text's key
     * is registered, or else the trimmed text; for example "  Foo-Bar " with an unregistered key
     * comes back as "Foo-Bar".
     */
    public static String resolveDisplaySender(String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return "";
        String mapped = ALIAS_TO_DISPLAY.get(canonicalSenderKey(trimmed));
        return mapped != null ? mapped : trimmed;
    }

    private final SharedPreferences prefs;

    public PrefManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
                && getBaseUrl().toLowerCase(Locale.ROOT).startsWith("https://")
                && !getToken().isEmpty();
    }

    public void setLoggedIn(boolean isLoggedIn) {
        prefs.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public String getBaseUrl() {
        return prefs.getString(KEY_BASE_URL, "");
    }

    public void setBaseUrl(String baseUrl) {
        if (baseUrl != null) {
            baseUrl = baseUrl.trim();
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
        }
        prefs.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    public String getAdminPath() {
        return prefs.getString(KEY_ADMIN_PATH, "admin");
    }

    public void setAdminPath(String adminPath) {
        if (adminPath == null || adminPath.trim().isEmpty()) {
            adminPath = "admin";
        }
        prefs.edit().putString(KEY_ADMIN_PATH, adminPath.trim()).apply();
    }

    /**
     * Decrypts the stored envelope when one exists. Otherwise a legacy plaintext token is
     * encrypted and written, and its old key is removed in one synchronous commit, and the
     * plaintext is returned. Any exception, including a missing keystore key, yields "".
     */
    public String getToken() {
        synchronized (CONNECTION_LOCK) {
            String encrypted = prefs.getString(KEY_SECURE_TOKEN, "");
            try {
                if (!encrypted.isEmpty()) {
                    return TokenVault.decrypt(encrypted);
                }
                String legacy = prefs.getString(KEY_TOKEN, "");
                if (legacy.isEmpty()) return "";
                String secured = TokenVault.encrypt(legacy);
                prefs.edit()
                    .putString(KEY_SECURE_TOKEN, secured)
                    .remove(KEY_TOKEN)
                    .commit();
                return legacy;
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    /**
     * Reads all three values under the lock so they come from one saveConnection and are never a
     * mix of old and new; the nested lock in getToken is re-entrant.
     */
    public String[] connectionSnapshot() {
        synchronized (CONNECTION_LOCK) {
            return new String[] {getBaseUrl(), getAdminPath(), getToken()};
        }
    }

    /**
     * Returns false, writing nothing, for a null or empty token or when PortalAddress.parse or
     * encryption throws. Otherwise the parsed URL and path, the encrypted token and the logged-in
     * flag go into one edit, and commit's success is returned.
     */
    public boolean saveConnection(String rawInput, String path, String token) {
        synchronized (CONNECTION_LOCK) {
            try {
                if (token == null || token.isEmpty()) return false;
                PortalAddress portal = PortalAddress.parse(rawInput, path);
                return prefs.edit()
                    .putString(KEY_BASE_URL, portal.baseUrl)
                    .putString(KEY_ADMIN_PATH, portal.adminPath)
                    .putString(KEY_SECURE_TOKEN, TokenVault.encrypt(token))
                    .remove(KEY_TOKEN)
                    .putBoolean(KEY_IS_LOGGED_IN, true)
                    .commit();
            } catch (Exception exc) {
                return false;
            }
        }
    }

    /**
     * Unlike saveConnection, failure here throws: an encryption error, including one caused by a
     * null token, becomes an IllegalStateException.
     */
    public void setToken(String token) {
        synchronized (CONNECTION_LOCK) {
            try {
                prefs.edit().putString(KEY_SECURE_TOKEN, TokenVault.encrypt(token))
                        .remove(KEY_TOKEN)
                        .commit();
            } catch (Exception exc) {
                throw new IllegalStateException("Could not secure device token", exc);
            }
        }
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, "Profess0r Shop");
    }

    public void setUserName(String userName) {
        prefs.edit().putString(KEY_USER_NAME, userName).apply();
    }

    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, "admin@domain.com");
    }

    public void setUserEmail(String userEmail) {
        prefs.edit().putString(KEY_USER_EMAIL, userEmail).apply();
    }

    public String getBrandLogo() {
        return prefs.getString("brand_logo_url", "");
    }

    public void setBrandLogo(String logoUrl) {
        prefs.edit().putString("brand_logo_url", logoUrl == null ? "" : logoUrl.trim()).apply();
    }

    /**
     * The three feature toggles read as enabled when nothing is stored.
     */
    public boolean isServiceEnabled() {
        return prefs.getBoolean(KEY_SERVICE_ENABLED, true);
    }

    public void setServiceEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SERVICE_ENABLED, enabled).apply();
    }

    public boolean isSmsEnabled() {
        return prefs.getBoolean(KEY_SMS_ENABLED, true);
    }

    public void setSmsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SMS_ENABLED, enabled).apply();
    }

    public boolean isNotificationListenerEnabled() {
        return prefs.getBoolean(KEY_NOTIF_ENABLED, true);
    }

    public void setNotificationListenerEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NOTIF_ENABLED, enabled).apply();
    }

    /**
     * Runs once, until clear() removes the flag. With no stored active set every default becomes
     * active. Otherwise stored names are resolved to their display spelling, blanks and "16269"
     * are dropped, and all defaults are added back, so a default that had been turned off is
     * active again. The available_senders set is also reset to the defaults.
     */
    private void ensureStrictCaseMigration() {
        if (prefs.getBoolean(KEY_STRICT_SENDERS_MIGRATED, false)) return;
        Set<String> current = prefs.getStringSet(KEY_ACTIVE_SENDERS, null);
        Set<String> migrated = new HashSet<>();
        if (current == null) {
            migrated.addAll(DEFAULT_SENDERS);
        } else {
            for (String provider : current) {
                String display = resolveDisplaySender(provider);
                if (!display.isEmpty() && !"16269".equals(display)) migrated.add(display);
            }
            migrated.addAll(DEFAULT_SENDERS);
        }
        // apply updates the in-memory values at once, so later calls see the flag before the disk
        // write ends.
        prefs.edit()
            .putStringSet(KEY_ACTIVE_SENDERS, migrated)
            .putStringSet("available_senders", new HashSet<>(DEFAULT_SENDERS))
            .putBoolean(KEY_STRICT_SENDERS_MIGRATED, true)
            .apply();
    }

    /**
     * Compares canonical keys of the resolved spelling on both sides, so case, spacing,
     * punctuation and registered aliases don't matter; input whose key is empty is never active.
     */
    public boolean isSenderActive(String sender) {
        if (sender == null) return false;
        ensureStrictCaseMigration();
        String key = canonicalSenderKey(resolveDisplaySender(sender));
        if (key.isEmpty()) return false;
        for (String active : getActiveSenders()) {
            if (canonicalSenderKey(resolveDisplaySender(active)).equals(key)) return true;
        }
        return false;
    }

    /**
     * Lowercases with Locale.ROOT and strips everything outside a-z and 0-9: "Ab-C 1." gives
     * "abc1". Non-ASCII letters are removed too, so a name made only of them yields "".
     */
    private static String canonicalSenderKey(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Builds a new set holding every existing entry, in display spelling, whose key differs from
     * the target, then adds the target only when activating, so each key keeps at most one
     * spelling.
     */
    public void setSenderActive(String sender, boolean active) {
        if (sender == null) return;
        ensureStrictCaseMigration();
        Set<String> activeSet = new HashSet<>();
        String display = resolveDisplaySender(sender);
        String key = canonicalSenderKey(display);
        for (String existing : getActiveSenders()) {
            String preserved = resolveDisplaySender(existing);
            if (!preserved.isEmpty() && !canonicalSenderKey(preserved).equals(key)) activeSet.add(preserved);
        }
        if (active && !display.isEmpty()) activeSet.add(display);
        prefs.edit().putStringSet(KEY_ACTIVE_SENDERS, activeSet).apply();
    }

    /**
     * Treat the returned set as read-only; addCustomSender copies it before adding.
     */
    public Set<String> getActiveSenders() {
        ensureStrictCaseMigration();
        return prefs.getStringSet(KEY_ACTIVE_SENDERS, new HashSet<>(DEFAULT_SENDERS));
    }

    /**
     * Builds a duplicate-free list keyed by canonical key, where the first spelling wins, in three
     * passes: custom senders sorted case-insensitively, then the defaults in list order, then the
     * available_senders set sorted the same way. A custom entry therefore overrides a default with
     * the same key.
     */
    public List<String> getAvailableSenders() {
        ensureStrictCaseMigration();
        Map<String, String> presentationByKey = new LinkedHashMap<>();
        List<String> custom = new ArrayList<>(prefs.getStringSet(KEY_CUSTOM_SENDERS, Collections.emptySet()));
        Collections.sort(custom, String.CASE_INSENSITIVE_ORDER);
        for (String raw : custom) {
            String display = resolveDisplaySender(raw);
            String key = canonicalSenderKey(display);
            if (!key.isEmpty() && !presentationByKey.containsKey(key)) presentationByKey.put(key, display);
        }
        for (String defaultSender : DEFAULT_SENDERS) {
            String key = canonicalSenderKey(defaultSender);
            if (!key.isEmpty() && !presentationByKey.containsKey(key)) presentationByKey.put(key, defaultSender);
        }
        List<String> cloud = new ArrayList<>(prefs.getStringSet("available_senders", Collections.emptySet()));
        Collections.sort(cloud, String.CASE_INSENSITIVE_ORDER);
        for (String raw : cloud) {
            String display = resolveDisplaySender(raw);
            String key = canonicalSenderKey(display);
            if (!key.isEmpty() && !presentationByKey.containsKey(key)) presentationByKey.put(key, display);
        }
        return new ArrayList<>(presentationByKey.values());
    }

    /**
     * Returns false for null or keyless input, or for a key already in getAvailableSenders.
     * Otherwise it adds the display spelling to both the custom and active sets and returns true
     * before the apply write finishes.
     */
    public boolean addCustomSender(String sender) {
        ensureStrictCaseMigration();
        String display = resolveDisplaySender(sender);
        String key = canonicalSenderKey(display);
        if (key.isEmpty()) return false;
        for (String existing : getAvailableSenders()) {
            if (canonicalSenderKey(existing).equals(key)) return false;
        }
        
        Set<String> customSet = new HashSet<>(prefs.getStringSet(KEY_CUSTOM_SENDERS, Collections.emptySet()));
        customSet.add(display);
        
        Set<String> activeSet = new HashSet<>(getActiveSenders());
        activeSet.add(display);
        
        prefs.edit()
            .putStringSet(KEY_CUSTOM_SENDERS, customSet)
            .putStringSet(KEY_ACTIVE_SENDERS, activeSet)
            .apply();
        return true;
    }

    private static String normalizeSender(String sender) {
        return sender.trim();
    }

    /**
     * Replaces available_senders with the resolved, non-empty names; a null list stores an empty
     * set. It skips the migration, whose first run would overwrite this set with the defaults.
     */
    public void setAvailableSenders(List<String> senders) {
        Set<String> set = new HashSet<>();
        if (senders != null) {
            for (String s : senders) {
                String display = resolveDisplaySender(s);
                if (!display.isEmpty()) set.add(display);
            }
        }
        prefs.edit().putStringSet("available_senders", set).apply();
    }

    /**
     * Empties TokenVault's cache and every preference, the migration flag included, under the
     * connection lock; the keystore key stays.
     */
    public void clear() {
        synchronized (CONNECTION_LOCK) {
            TokenVault.clear();
            prefs.edit().clear().apply();
        }
    }
}
