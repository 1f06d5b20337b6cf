/*
 * Imitates the contacts provider on a local SQLite database; only the URIs registered below are
 * served, and any other URI makes query and insert throw IllegalArgumentException.
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Stand-in for the device's contacts provider (authority ContactsContract.AUTHORITY), on SQLite.
 * It holds contacts (name, phonebook label; the owner's profile is one flagged contact), their
 * data rows (phone numbers, photos) and the key/value rows "oneplus_delete_contacts_info", and
 * answers the queries the app makes:
 * data/# (a phone or photo row, as the picker returns it), profile (the owner's contact),
 * profile/data (the owner's data rows) and oneplus_delete_contacts_info.
 * Inserts: "contacts" or "profile" (display_name), "data" (contact_id, mimetype, data1 or
 * data15), "oneplus_delete_contacts_info" (key, value).
 * Registered by the start harness and by tests, never by the app's manifest.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private static final int DATA_ID = 1;
    private static final int DATA = 2;
    private static final int PROFILE = 3;
    private static final int PROFILE_DATA = 4;
    private static final int CONTACTS = 5;
    private static final int DELETE_INFO = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "data/#", DATA_ID);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "profile", PROFILE);
        MATCHER.addURI(authority, "profile/data", PROFILE_DATA);
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "oneplus_delete_contacts_info", DELETE_INFO);
    }

    // A contact's photo is its photo data row.
    private static final String CONTACTS_VIEW = "SELECT c._id AS _id, c.lookup AS lookup,"
            + " c.display_name AS display_name, c.phonebook_label AS phonebook_label,"
            + " c.is_profile AS is_profile, p._id AS photo_id,"
            + " CASE WHEN p._id IS NULL THEN NULL"
            + " ELSE 'content://com.android.contacts/data/' || p._id END AS photo_thumb_uri"
            + " FROM contacts c LEFT JOIN data p ON p.contact_id = c._id"
            + " AND p.mimetype = 'vnd.android.cursor.item/photo'";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "contacts_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " lookup TEXT, display_name TEXT, phonebook_label TEXT,"
                        + " is_profile INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data15 BLOB)");
                db.execSQL("CREATE TABLE delete_contacts_info (key TEXT, value TEXT)");
                db.execSQL("CREATE VIEW contacts_view AS " + CONTACTS_VIEW);
                db.execSQL("CREATE VIEW data_view AS SELECT d._id AS _id,"
                        + " d.contact_id AS contact_id, d.mimetype AS mimetype,"
                        + " d.data1 AS data1, d.data15 AS data15, c.display_name AS display_name,"
                        + " c.phonebook_label AS phonebook_label, c.lookup AS lookup,"
                        + " c.is_profile AS is_profile, c.photo_id AS photo_id,"
                        + " c.photo_thumb_uri AS photo_thumb_uri"
                        + " FROM data d JOIN contacts_view c ON c._id = d.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case DATA_ID:
                // The caller's selection and selectionArgs are ignored for a single data row,
                // while the platform provider still applies them on top of the id.
                return db.query("data_view", projection, "_id = ? AND is_profile = 0",
                        new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
            case DATA:
                return db.query("data_view", projection, where("is_profile = 0", selection),
                        selectionArgs, null, null, sortOrder);
            case PROFILE:
                return db.query("contacts_view", projection, where("is_profile = 1", selection),
                        selectionArgs, null, null, sortOrder);
            case PROFILE_DATA:
                return db.query("data_view", projection, where("is_profile = 1", selection),
                        selectionArgs, null, null, sortOrder);
            case DELETE_INFO:
                return db.query("delete_contacts_info", projection, selection, selectionArgs,
                        null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String where(String scope, String selection) {
        return TextUtils.isEmpty(selection) ? scope : scope + " AND (" + selection + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case PROFILE:
                row.put("is_profile", 1);
                // fall through
            case CONTACTS:
                String name = row.getAsString("display_name");
                if (!row.containsKey("phonebook_label")) {
                    // The label is the name's first letter, "#" for anything else.
                    char first = TextUtils.isEmpty(name) ? '#' : Character.toUpperCase(name.charAt(0));
                    row.put("phonebook_label", Character.isLetter(first) ? String.valueOf(first) : "#");
                }
                id = db.insert("contacts", null, row);
                db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?",
                        new Object[] {"standin" + id, id});
                break;
            case DATA:
                id = db.insert("data", null, row);
                break;
            case DELETE_INFO:
                id = db.insert("delete_contacts_info", null, row);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here, whereas the platform contacts provider deletes the rows
        // matching the URI and selection.
        throw new UnsupportedOperationException("The app deletes nothing here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws here, whereas the platform contacts provider updates the matching
        // rows.
        throw new UnsupportedOperationException("The app updates nothing here");
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike the platform provider, which reports MIME types for
        // its contact and data URIs.
        return null;
    }
}
