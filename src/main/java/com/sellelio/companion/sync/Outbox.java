/*
 * Stores captured payment messages in SQLite as a per-owner upload queue. add inserts a row as
 * pending, or as needs_sim when the SIM is unknown, and next picks the least-tried pending row.
 * attempted, requireSim and finish then update that row, and each of them matches only rows still
 * pending with the same id and owner, so a row that was cleared, moved or finished meanwhile is
 * left alone. retry and retryFailed return rows to pending with their counters reset. history and
 * count feed the listings, and the clear and prune methods delete rows. A shared single-thread
 * executor is also exposed.
 */
package com.sellelio.companion.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Outbox extends SQLiteOpenHelper {
    /**
     * A single thread, so submitted tasks run one at a time in submission order.
     */
    public static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which exceeds the int range; the L suffixes
     * keep the product in long arithmetic.
     */
    private static final long SENT_RETENTION_MS = 30L * 24L * 60L * 60L * 1000L;

    public Outbox(Context context) {
        // Schema version 2; the application context is used so the helper does not hold the
        // caller's context.
        super(context.getApplicationContext(), "payment_sync.db", null, 2);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // WAL plus a busy timeout lets concurrent connections wait for the
        // lock instead of failing right away.
        db.enableWriteAheadLogging();
        Cursor cursor = db.rawQuery("PRAGMA busy_timeout = 5000", null);
        // The pragma runs only when the cursor is stepped.
        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The index on (owner,state,received) fits the owner and state filters used by most
        // queries here.
        db.execSQL("CREATE TABLE outbox (id TEXT PRIMARY KEY, owner TEXT NOT NULL, "
                + "portal TEXT NOT NULL, sender TEXT NOT NULL, body TEXT NOT NULL, "
                + "sim TEXT NOT NULL, source TEXT NOT NULL, received INTEGER NOT NULL, "
                + "state TEXT NOT NULL, reason TEXT NOT NULL DEFAULT '', "
                + "attempts INTEGER NOT NULL DEFAULT 0, "
                + "last_attempt INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX outbox_owner_state ON outbox"
                + "(owner,state,received)");
        // Fresh installs get the version 2 columns through the same ALTER statements, so new and
        // upgraded databases end up with the same schema.
        addSyncTimestamps(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases older than version 2 get the three timestamp columns.
        if (oldVersion < 2) addSyncTimestamps(db);
    }

    private static void addSyncTimestamps(SQLiteDatabase db) {
        // Rows that predate these columns get zero.
        db.execSQL("ALTER TABLE outbox ADD COLUMN saved_at INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE outbox ADD COLUMN enqueued_at INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE outbox ADD COLUMN accepted_at INTEGER NOT NULL DEFAULT 0");
    }

    public static final class Item {
        public String id, owner, portal, sender, body, sim, source, state, reason;
        public long received, lastAttempt;
        public long savedAt, enqueuedAt, acceptedAt;
        public int attempts;

        /**
         * Only the id, sender, body, SIM and received time are sent; the time goes as a decimal
         * string, for example 1700000000000 becomes "1700000000000".
         */
        public JSONObject payload() throws Exception {
            return new JSONObject()
                    .put("id", id).put("sender", sender).put("message", body)
                    .put("simSlot", sim).put("timestamp", Long.toString(received));
        }
    }

    /**
     * The first twelve columns are read by position, which relies on the CREATE TABLE order and on
     * queries that select all columns; the ALTER-added columns are appended at the end and looked
     * up by name.
     */
    private static Item item(Cursor cursor) {
        Item item = new Item();
        item.id = cursor.getString(0); item.owner = cursor.getString(1);
        item.portal = cursor.getString(2); item.sender = cursor.getString(3);
        item.body = cursor.getString(4); item.sim = cursor.getString(5);
        item.source = cursor.getString(6); item.received = cursor.getLong(7);
        item.state = cursor.getString(8); item.reason = cursor.getString(9);
        item.attempts = cursor.getInt(10); item.lastAttempt = cursor.getLong(11);
        item.savedAt = cursor.getLong(cursor.getColumnIndexOrThrow("saved_at"));
        item.enqueuedAt = cursor.getLong(cursor.getColumnIndexOrThrow("enqueued_at"));
        item.acceptedAt = cursor.getLong(cursor.getColumnIndexOrThrow("accepted_at"));
        return item;
    }

    /**
     * Looks for the same owner and trimmed body within ±600,000 ms (10 minutes); received
     * 1,000,000,000 searches from 999,400,000 to 1,000,600,000.
     */
    public boolean existsRecently(String owner, String body, long received) {
        if (body == null) return false;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM outbox WHERE owner=? AND body=? AND received "
                        + "BETWEEN ? AND ? LIMIT 1",
                new String[]{owner, body.trim(),
                        Long.toString(received - 10 * 60 * 1000),
                        Long.toString(received + 10 * 60 * 1000)})) {
            return cursor.moveToFirst();
        }
    }

    public String add(String owner, String portal, String sender, String body, String sim,
                      String source, long received) {
        ContentValues values = new ContentValues();
        // A random UUID is the primary key; insertOrThrow throws on a null value for any NOT NULL
        // column.
        String id = UUID.randomUUID().toString();
        values.put("id", id); values.put("owner", owner); values.put("portal", portal);
        values.put("sender", sender); values.put("body", body); values.put("sim", sim);
        values.put("source", source); values.put("received", received);
        values.put("saved_at", System.currentTimeMillis());
        // Rows whose SIM is "unknown" start as needs_sim, which next skips until retry sets them
        // back to pending.
        values.put("state", "unknown".equals(sim) ? "needs_sim" : "pending");
        values.put("reason", "unknown".equals(sim) ? "Choose the receiving SIM before sending." : "");
        getWritableDatabase().insertOrThrow("outbox", null, values);
        return id;
    }

    public void enqueued(String id, String owner) {
        ContentValues values = new ContentValues();
        values.put("enqueued_at", System.currentTimeMillis());
        // The owner must also match, so a row moved to another owner is not stamped.
        getWritableDatabase().update("outbox", values, "id=? AND owner=?",
                new String[]{id, owner});
    }

    /**
     * Orders by fewest attempts, then oldest last attempt, then oldest received; a row with 0
     * attempts beats one with 1, so a just-tried row waits. Returns null when nothing is pending.
     */
    public Item next(String owner) {
        try (Cursor cursor = getReadableDatabase().query("outbox", null,
                "owner=? AND state='pending'", new String[]{owner}, null, null,
                "attempts ASC, last_attempt ASC, received ASC", "1")) {
            return cursor.moveToFirst() ? item(cursor) : null;
        }
    }

    /**
     * Returns at most 150 rows, newest received first. "pending" also includes needs_sim, "all"
     * applies no state filter, and allOwners ignores owner entirely.
     */
    public List<Item> history(String owner, String state, boolean allOwners) {
        List<Item> result = new ArrayList<>();
        String where = allOwners ? "1=1" : "owner=?";
        List<String> args = new ArrayList<>();
        if (!allOwners) args.add(owner);
        if ("pending".equals(state)) {
            where += " AND state IN ('pending','needs_sim')";
        } else if (!"all".equals(state)) {
            where += " AND state=?";
            args.add(state);
        }
        try (Cursor cursor = getReadableDatabase().query("outbox", null, where,
                args.toArray(new String[0]), null, null, "received DESC", "150")) {
            while (cursor.moveToNext()) result.add(item(cursor));
        }
        return result;
    }

    /**
     * Owner is always filtered here. COUNT(*) always yields one row, so moveToFirst succeeds even
     * when the count is zero.
     */
    public int count(String owner, String state) {
        String where = "pending".equals(state)
                ? "state IN ('pending','needs_sim')" : "state=?";
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM outbox WHERE owner=? AND " + where,
                "pending".equals(state) ? new String[]{owner}
                        : new String[]{owner, state})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    public boolean attempted(Item item) {
        ContentValues values = new ContentValues();
        // The new count is computed from the in-memory item, not in SQL.
        values.put("attempts", item.attempts + 1);
        values.put("last_attempt", System.currentTimeMillis());
        // Returns false when no pending row with this id and owner remains.
        return getWritableDatabase().update("outbox", values,
                "id=? AND owner=? AND state='pending'",
                new String[]{item.id, item.owner}) > 0;
    }

    public void requireSim(Item item) {
        ContentValues values = new ContentValues();
        values.put("state", "needs_sim");
        // The SIM is reset to "unknown", which matches the rule add uses for needs_sim rows.
        values.put("sim", "unknown");
        values.put("reason", "Choose the receiving SIM before sending.");
        getWritableDatabase().update("outbox", values,
                "id=? AND owner=? AND state='pending'", new String[]{item.id, item.owner});
    }

    public void finish(Item item, String state, String reason) {
        ContentValues values = new ContentValues();
        values.put("state", state); values.put("reason", reason);
        // accepted_at is stamped only for "sent". Because only pending rows match, a second finish
        // on the same row changes nothing.
        if ("sent".equals(state)) values.put("accepted_at", System.currentTimeMillis());
        getWritableDatabase().update("outbox", values, "id=? AND owner=? AND state='pending'",
                new String[]{item.id, item.owner});
    }

    public void retry(String id, String owner, String sim) {
        ContentValues values = new ContentValues();
        values.put("state", "pending"); values.put("reason", ""); values.put("attempts", 0);
        values.put("last_attempt", 0);
        // A null SIM keeps the stored one.
        if (sim != null) values.put("sim", sim);
        // Attempts and last_attempt reset to 0, so next picks this row ahead of any row already
        // tried.
        getWritableDatabase().update("outbox", values,
                "id=? AND owner=? AND state IN ('failed','pending','needs_sim')",
                new String[]{id, owner});
    }

    /**
     * Only failed rows are reset; needs_sim rows stay as they are.
     */
    public void retryFailed(String owner) {
        ContentValues values = new ContentValues();
        values.put("state", "pending"); values.put("reason", ""); values.put("attempts", 0);
        values.put("last_attempt", 0);
        getWritableDatabase().update("outbox", values, "owner=? AND state='failed'",
                new String[]{owner});
    }

    public void moveUnsent(String fromOwner, String toOwner) {
        ContentValues values = new ContentValues();
        values.put("owner", toOwner);
        // Every row for fromOwner that is not sent (pending, needs_sim or failed) moves to
        // toOwner; sent history stays with fromOwner.
        getWritableDatabase().update("outbox", values, "owner=? AND state!='sent'",
                new String[]{fromOwner});
    }

    public List<String> unfinishedOwners(String portal, String currentOwner) {
        List<String> owners = new ArrayList<>();
        // Lists the other owners on the same portal that still have rows not in the sent state.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT DISTINCT owner FROM outbox WHERE portal=? AND owner!=? "
                        + "AND state!='sent'",
                new String[]{portal, currentOwner})) {
            while (cursor.moveToNext()) owners.add(cursor.getString(0));
        }
        return owners;
    }

    public boolean hasPrevious(String owner) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM outbox WHERE owner!=? LIMIT 1", new String[]{owner})) {
            return cursor.moveToFirst();
        }
    }

    public int clearSelected(String owner, boolean pending, boolean failed) {
        // Never deletes sent rows.
        return clearLocal(owner, pending, false, failed);
    }

    /**
     * The IN list is built only from fixed literals, while owner stays a bound parameter. For
     * example, pending and failed give 'pending','needs_sim','failed'. Returns the number of rows
     * deleted.
     */
    public int clearLocal(String owner, boolean pending, boolean sent, boolean failed) {
        List<String> states = new ArrayList<>();
        if (pending) {
            states.add("'pending'");
            states.add("'needs_sim'");
        }
        if (sent) states.add("'sent'");
        if (failed) states.add("'failed'");
        // With no states selected, returns 0 without running any query.
        if (states.isEmpty()) return 0;
        return getWritableDatabase().delete("outbox",
                "owner=? AND state IN (" + TextUtils.join(",", states) + ")",
                new String[]{owner});
    }

    public void clearCompleted(String owner) {
        // Deletes the owner's sent and failed rows whatever their age.
        getWritableDatabase().delete("outbox",
                "owner=? AND state IN ('sent','failed')", new String[]{owner});
    }

    public void pruneOldSent(String owner) {
        // Deletes sent rows whose received time is more than SENT_RETENTION_MS (30 days) old;
        // failed rows stay for a retry, and age is measured from received, not from accepted_at.
        getWritableDatabase().delete("outbox",
                "owner=? AND state='sent' AND received < ?",
                new String[]{owner, Long.toString(System.currentTimeMillis() - SENT_RETENTION_MS)});
    }

}
