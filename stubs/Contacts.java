/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), over an in-memory
 * SQLite database. It answers the queries the app makes: phone lookup by number, all contacts,
 * and the phones that a selection picks.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class Contacts extends ContentProvider {
    private SQLiteDatabase db;

    public static Contacts install() {
        return Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        return true;
    }

    public void add(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", db.insert("contacts", null, contact));
        phone.put("data1", number);
        db.insert("phones", null, phone);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String path = uri.getPath();
        if (path.startsWith("/phone_lookup/")) {
            return db.rawQuery("SELECT display_name, data1 AS number FROM phones"
                    + " JOIN contacts ON contacts._id = contact_id WHERE data1 = ?",
                    new String[] { uri.getLastPathSegment() });
        } else if (path.equals("/contacts")) {
            return db.query("contacts", projection, selection, args, null, null, order);
        } else if (path.equals("/data/phones")) {
            return db.query("phones", projection, selection, args, null, null, order);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, while the real contacts provider reports a MIME
        // type for its contact and phone URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Refused in this stub, where rows come only from add; the real provider accepts inserts,
        // updates and deletes.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
