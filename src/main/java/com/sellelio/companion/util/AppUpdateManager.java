/*
 * Checks the project's release feed for a newer version of the app and offers it. The feed is a
 * "latest release" JSON document in the GitHub Releases format (tag_name, html_url, body, assets
 * with name, size and browser_download_url). Its address is the "feed_url" value of the
 * "app_update" preferences when one is set, otherwise R.string.update_feed_url. checkForUpdate
 * downloads and reads the feed on a background thread and answers on the main thread: the release
 * when its version is numerically newer than BuildConfig.VERSION_NAME, null with a null error when
 * this build is current, or null with a short error text when the check failed. Automatic checks
 * reuse the last answer of the same feed for six hours, so opening the home screen often does not
 * hit the feed's rate limit; a check the user asked for always reads the feed. The same
 * preferences remember the one version whose banner the user dismissed.
 */
package com.sellelio.companion.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sellelio.companion.BuildConfig;
import com.sellelio.companion.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdateManager {
    private static final String PREFS = "app_update";
    private static final String KEY_FEED_URL = "feed_url";
    private static final String KEY_DISMISSED = "dismissed_version";
    private static final String KEY_CACHE_URL = "cache_url";
    private static final String KEY_CACHE_AT = "cache_at";
    private static final String KEY_CACHE_BODY = "cache_body";
    /** 6 × 60 × 60 × 1000 ms: how long an automatic check reuses the last feed answer. */
    private static final long AUTO_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /** A release document is a few kilobytes; anything past 1 MB is not one. */
    private static final int MAX_FEED_CHARS = 1_000_000;

    /** One thread, so overlapping checks run one after the other. */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread. info is the newer release or null; error is null unless the check
     * failed, and then holds a short reason without any prefix.
     */
    public interface UpdateCallback {
        void onResult(UpdateInfo info, String error);
    }

    /** A release read from the feed. version has no leading "v", for example "1.0.5". */
    public static final class UpdateInfo {
        public final String version;
        /** Size of the APK asset in bytes, 0 when the release has no APK asset. */
        public final long sizeBytes;
        /** The APK asset's download address, or "" when there is none. */
        public final String downloadUrl;
        /** The release's web page, or "" when the feed gave none. */
        public final String pageUrl;
        /** The release notes, or "". */
        public final String notes;

        UpdateInfo(String version, long sizeBytes, String downloadUrl, String pageUrl, String notes) {
            this.version = version;
            this.sizeBytes = sizeBytes;
            this.downloadUrl = downloadUrl;
            this.pageUrl = pageUrl;
            this.notes = notes;
        }
    }

    /** A failed check whose message is the text handed to the callback. */
    private static final class FeedException extends Exception {
        FeedException(String message) {
            super(message);
        }
    }

    private AppUpdateManager() {
    }

    /**
     * userAsked is true for the settings button and false for the home screen's automatic check,
     * which may be answered from the last feed reading of the last six hours.
     */
    public static void checkForUpdate(Context context, boolean userAsked, UpdateCallback callback) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        String configured = prefs.getString(KEY_FEED_URL, "");
        String feedUrl = configured == null || configured.trim().isEmpty()
                ? app.getString(R.string.update_feed_url) : configured.trim();
        NETWORK.execute(() -> {
            UpdateInfo info;
            try {
                String body = userAsked ? null : recentBody(prefs, feedUrl);
                if (body == null) {
                    body = fetch(feedUrl);
                    info = parse(body);
                    prefs.edit()
                            .putString(KEY_CACHE_URL, feedUrl)
                            .putLong(KEY_CACHE_AT, System.currentTimeMillis())
                            .putString(KEY_CACHE_BODY, body)
                            .apply();
                } else {
                    info = parse(body);
                }
            } catch (FeedException e) {
                MAIN.post(() -> callback.onResult(null, e.getMessage()));
                return;
            }
            UpdateInfo newer = compareVersions(info.version, BuildConfig.VERSION_NAME) > 0 ? info : null;
            MAIN.post(() -> callback.onResult(newer, null));
        });
    }

    public static boolean isDismissed(Context context, String version) {
        return normalize(version).equals(prefs(context).getString(KEY_DISMISSED, ""));
    }

    /**
     * Only one version is remembered, so dismissing 1.0.6 brings no banner for 1.0.6 but one for
     * 1.0.7 later.
     */
    public static void dismissVersion(Context context, String version) {
        prefs(context).edit().putString(KEY_DISMISSED, normalize(version)).apply();
    }

    /**
     * Describes the release and offers Download, which opens the APK's address, or the release
     * page when the release has no APK, in a browser; Later just closes the dialog.
     */
    public static void showUpdateDialog(Activity activity, UpdateInfo info) {
        if (activity == null || info == null || activity.isFinishing() || activity.isDestroyed()) return;
        String link = isWebLink(info.downloadUrl) ? info.downloadUrl
                : isWebLink(info.pageUrl) ? info.pageUrl : "";
        StringBuilder message = new StringBuilder("Version v").append(info.version).append(" is available");
        if (info.sizeBytes > 0) {
            message.append(String.format(Locale.US, " (%.1f MB)", info.sizeBytes / (1024d * 1024d)));
        }
        message.append(". This phone has v").append(BuildConfig.VERSION_NAME).append('.');
        String notes = info.notes.trim();
        if (!notes.isEmpty()) {
            // Long notes are cut so the buttons stay on screen.
            message.append("\n\n").append(notes.length() > 1200 ? notes.substring(0, 1200) + "…" : notes);
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle("Update available")
                .setMessage(message.toString())
                .setNegativeButton("Later", null);
        if (!link.isEmpty()) {
            builder.setPositiveButton("Download", (dialog, which) -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    UiFeedback.show(activity, "No app on this phone can open the download link.");
                }
            });
        }
        builder.show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored feed text when it came from this address less than six hours ago, else null. A
     * clock set backwards makes the age negative, which also counts as stale.
     */
    private static String recentBody(SharedPreferences prefs, String feedUrl) {
        long age = System.currentTimeMillis() - prefs.getLong(KEY_CACHE_AT, 0L);
        String body = prefs.getString(KEY_CACHE_BODY, "");
        if (!feedUrl.equals(prefs.getString(KEY_CACHE_URL, "")) || age < 0
                || age >= AUTO_CHECK_INTERVAL_MS || body == null || body.isEmpty()) {
            return null;
        }
        return body;
    }

    private static String fetch(String feedUrl) throws FeedException {
        if (!isWebLink(feedUrl)) throw new FeedException("The release feed address is not a web address.");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/vnd.github+json");
            // GitHub's API refuses requests without a User-Agent.
            conn.setRequestProperty("User-Agent", "SelleLio-Companion/" + BuildConfig.VERSION_NAME);
            int code = conn.getResponseCode();
            // GitHub answers 404 for releases/latest while a repository has no published release.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new FeedException("No release has been published yet.");
            if (code != HttpURLConnection.HTTP_OK) throw new FeedException("The release server answered HTTP " + code + ".");
            StringBuilder body = new StringBuilder();
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[4096];
                int read;
                while ((read = reader.read(buf)) != -1) {
                    body.append(buf, 0, read);
                    if (body.length() > MAX_FEED_CHARS) throw new FeedException("The release feed answer is too large.");
                }
            }
            return body.toString();
        } catch (IOException e) {
            String detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            throw new FeedException("Could not reach the release server (" + detail + ").");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads tag_name as the version and takes the first asset whose name ends in ".apk" for the
     * size and download address.
     */
    private static UpdateInfo parse(String body) throws FeedException {
        try {
            JSONObject json = new JSONObject(body);
            String version = normalize(json.optString("tag_name", ""));
            if (!version.matches("\\d+(\\.\\d+)*([-+].*)?")) {
                throw new FeedException("The latest release has no version number.");
            }
            long size = 0L;
            String download = "";
            JSONArray assets = json.optJSONArray("assets");
            if (assets != null) {
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.optJSONObject(i);
                    if (asset != null && asset.optString("name", "").toLowerCase(Locale.ROOT).endsWith(".apk")) {
                        size = Math.max(0L, asset.optLong("size", 0L));
                        download = asset.optString("browser_download_url", "").trim();
                        break;
                    }
                }
            }
            return new UpdateInfo(version, size, download,
                    json.optString("html_url", "").trim(), json.optString("body", ""));
        } catch (JSONException e) {
            throw new FeedException("The release feed returned an invalid answer.");
        }
    }

    /** Trims and drops one leading "v" or "V": "v1.0.5" gives "1.0.5". */
    private static String normalize(String version) {
        String v = version == null ? "" : version.trim();
        return v.startsWith("v") || v.startsWith("V") ? v.substring(1).trim() : v;
    }

    /**
     * Compares dotted numbers part by part, missing parts counting as 0 and any suffix after a
     * part's digits ignored: "1.0.10" is newer than "1.0.9", "1.1" equals "1.1.0", and "1.0.5-beta"
     * equals "1.0.5".
     */
    static int compareVersions(String a, String b) {
        String[] left = normalize(a).split("\\.");
        String[] right = normalize(b).split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? leadingNumber(left[i]) : 0L;
            long r = i < right.length ? leadingNumber(right[i]) : 0L;
            if (l != r) return l < r ? -1 : 1;
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))
                && part.charAt(end) < 128) {
            end++;
        }
        return end == 0 ? 0L : Long.parseLong(part.substring(0, end));
    }

    private static boolean isWebLink(String url) {
        String lower = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }
}
