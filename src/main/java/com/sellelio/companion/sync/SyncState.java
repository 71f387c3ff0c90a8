/*
 * Remembers how the saved portal connection is doing: the last time the website confirmed the
 * connection, the last time it accepted a message, the reason shown when something needs
 * attention, and whether the website refused this pairing so that the user must reconnect. The
 * values live in one private SharedPreferences file together with the owner key they belong to,
 * and they are written only while that owner is still the saved connection, so a late answer for
 * an old connection never changes the state of the new one. The owner key is a SHA-256 digest of
 * base URL, admin path and token, which keeps the token itself out of the outbox and this file.
 * paired starts a fresh state for a new pairing and hands unsent rows of earlier pairings with the
 * same portal over to it.
 */
package com.sellelio.companion.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.sellelio.companion.util.PrefManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SyncState {
    private static final String STORE = "sync_state";
    private static final String OWNER = "owner";
    private static final String REASON = "reason";
    private static final String LAST_SYNC = "last_sync";
    private static final String LAST_VERIFIED = "last_verified";
    private static final String RECONNECT = "reconnect";

    private SyncState() {
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * The owner key of the connection saved right now.
     */
    public static String owner(PrefManager prefs) {
        return owner(prefs.connectionSnapshot());
    }

    /**
     * Takes {base URL, admin path, token}, as PrefManager.connectionSnapshot returns them, and
     * gives 64 lowercase hex digits. The parts are joined with a newline, which none of them can
     * contain, so two different connections never join to the same text; a null part counts as
     * empty.
     */
    public static String owner(String[] connection) {
        String joined = part(connection, 0) + "\n" + part(connection, 1) + "\n" + part(connection, 2);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(joined.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new AssertionError(e);
        }
    }

    /**
     * The portal a captured row is stored under: base URL and admin path of the same snapshot,
     * for example "https://shop.example/admin". Rows of different pairings with one portal share
     * this value, which is what paired looks for.
     */
    public static String portal(String[] connection) {
        return part(connection, 0) + "/" + part(connection, 1);
    }

    private static String part(String[] connection, int index) {
        if (connection == null || connection.length <= index || connection[index] == null) return "";
        return connection[index];
    }

    /**
     * Records that the website answered this owner successfully. sent is true when the answer
     * accepted a message, which also moves the last sync time. A rejection recorded earlier for
     * the same owner stands until the next pairing, so this call then changes nothing.
     */
    public static void verified(Context context, String owner, boolean sent) {
        synchronized (SyncState.class) {
            SharedPreferences.Editor editor = editorFor(context, owner);
            if (editor == null) return;
            if (store(context).getBoolean(RECONNECT, false)
                    && owner.equals(store(context).getString(OWNER, ""))) {
                return;
            }
            long now = System.currentTimeMillis();
            editor.putString(REASON, "").putLong(LAST_VERIFIED, now);
            if (sent) editor.putLong(LAST_SYNC, now);
            editor.apply();
        }
    }

    /**
     * Records why the website could not be used for this owner. rejected marks a refused pairing
     * (SyncWorker.rejected), after which reconnect is true until a new pairing; a later ordinary
     * error then keeps the rejection's message.
     */
    public static void error(Context context, String owner, String message, boolean rejected) {
        synchronized (SyncState.class) {
            SharedPreferences.Editor editor = editorFor(context, owner);
            if (editor == null) return;
            String text = message == null || message.trim().isEmpty()
                    ? "The website could not be reached." : message.trim();
            boolean alreadyRejected = store(context).getBoolean(RECONNECT, false)
                    && owner.equals(store(context).getString(OWNER, ""));
            if (rejected) {
                editor.putString(REASON, text).putBoolean(RECONNECT, true);
            } else if (!alreadyRejected) {
                editor.putString(REASON, text);
            }
            editor.apply();
        }
    }

    /**
     * Returns an editor for the stored state when owner is the saved connection, or null when it
     * is not. State left by another owner is dropped first, so the values that follow always
     * describe this owner.
     */
    private static SharedPreferences.Editor editorFor(Context context, String owner) {
        if (owner == null || !owner.equals(owner(new PrefManager(context)))) return null;
        SharedPreferences prefs = store(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!owner.equals(prefs.getString(OWNER, ""))) {
            editor.clear().putString(OWNER, owner);
        }
        return editor;
    }

    /**
     * True when the stored values belong to the connection saved right now; after a logout or a
     * new pairing without paired, older values are not reported.
     */
    private static boolean current(Context context) {
        return owner(new PrefManager(context)).equals(store(context).getString(OWNER, ""));
    }

    /**
     * The message of the last error for the current connection, or "" when the last answer was a
     * success or nothing went wrong yet.
     */
    public static String reason(Context context) {
        return current(context) ? store(context).getString(REASON, "") : "";
    }

    /**
     * When the website last accepted a message from this phone, in epoch milliseconds; 0 means
     * never for the current connection.
     */
    public static long lastSync(Context context) {
        return current(context) ? store(context).getLong(LAST_SYNC, 0L) : 0L;
    }

    /**
     * When the website last answered the current connection successfully, in epoch milliseconds;
     * 0 means never.
     */
    public static long lastVerified(Context context) {
        return current(context) ? store(context).getLong(LAST_VERIFIED, 0L) : 0L;
    }

    /**
     * True once the website has refused the current pairing, until a new pairing.
     */
    public static boolean reconnect(Context context) {
        return current(context) && store(context).getBoolean(RECONNECT, false);
    }

    /**
     * Called right after a new connection is saved. The state starts empty for the new owner, and
     * on Outbox.IO every unsent row (pending, needs_sim or failed) of earlier owners with the same
     * portal moves to the new owner, so messages captured under a revoked or replaced pairing are
     * sent through the new one. Sent history stays with its old owner.
     */
    public static void paired(Context context) {
        Context app = context.getApplicationContext();
        String[] connection = new PrefManager(app).connectionSnapshot();
        String owner = owner(connection);
        String portal = portal(connection);
        synchronized (SyncState.class) {
            store(app).edit().clear().putString(OWNER, owner).apply();
        }
        Outbox.IO.execute(() -> {
            try (Outbox outbox = new Outbox(app)) {
                for (String previous : outbox.unfinishedOwners(portal, owner)) {
                    outbox.moveUnsent(previous, owner);
                }
            } catch (RuntimeException ignored) {
                // The rows stay with their earlier owner and remain visible under previous
                // connections in the history.
            }
        });
    }
}
