/*
 * Stands in for the phone's SMS inbox (the "sms" provider behind Telephony.Sms.Inbox), which
 * Robolectric lacks: an in-memory SQLite table that query runs the caller's selection and order
 * on. Register with Robolectric.setupContentProvider(SmsInboxStub.class, "sms").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public final class SmsInboxStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE inbox (address TEXT, body TEXT, date INTEGER, sub_id INTEGER)");
        return true;
    }

    /** A message as it lands in the inbox: sender, text, arrival time and subscription id. */
    public void deliver(String address, String body, long date, int subId) {
        db.execSQL("INSERT INTO inbox VALUES (?, ?, ?, ?)", new Object[]{address, body, date, subId});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("inbox", projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) { return "vnd.android.cursor.dir/sms"; }

    // The app only reads the inbox.
    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
