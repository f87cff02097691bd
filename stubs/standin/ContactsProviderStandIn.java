/*
 * Stand-in for the phone's contacts provider, which Robolectric does not have: a ContentProvider
 * for ContactsContract.AUTHORITY over an in-memory SQLite database, with only the tables and calls
 * that the sync uses. Tests and the example register it with Robolectric.setupContentProvider.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.DisplayPhoto;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * In-memory imitation of the contacts provider: each call goes straight to the SQLite table named
 * by the first path segment, without the real provider's automatic aggregation or photo scaling.
 */
public class ContactsProviderStandIn extends ContentProvider {

    public static final int DISPLAY_MAX_DIM = 720;
    public static final int THUMBNAIL_MAX_DIM = 96;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, starred INTEGER DEFAULT 0)");
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT" + dataColumns
                + ", is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.sourceid, r.contact_id, (SELECT n.data1 FROM data n"
                + " WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, title TEXT, group_visible INTEGER)");
        db.execSQL("CREATE TABLE aggregation_exceptions (type INTEGER, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String table = uri.getPathSegments().get(0);
        if (table.equals("photo_dimensions")) {
            final MatrixCursor dimensions = new MatrixCursor(projection);
            final Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(DisplayPhoto.DISPLAY_MAX_DIM) ? DISPLAY_MAX_DIM : THUMBNAIL_MAX_DIM;
            }
            dimensions.addRow(row);
            return dimensions;
        }
        final String accountName = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
        if (accountName != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "account_name=? AND account_type=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{accountName, uri.getQueryParameter(RawContacts.ACCOUNT_TYPE)});
        }
        return db.query(table.equals("data") ? "view_data" : table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final String table = uri.getPathSegments().get(0);
        final long id = db.insert(table, "_id", values);
        if (table.equals("raw_contacts")) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String table = uri.getPathSegments().get(0);
        if (table.equals("aggregation_exceptions")) {
            db.insert(table, null, values);
            if (values.getAsInteger(AggregationExceptions.TYPE) == AggregationExceptions.TYPE_KEEP_TOGETHER) {
                db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                        new Object[]{values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1), values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2)});
            }
            return 1;
        }
        if (uri.getPathSegments().size() > 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(1)});
        }
        return db.update(table, values, selection, selectionArgs);
    }

    /** Deletes raw_contacts/# with its data rows and display photo. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Any URI's second path segment is taken as a raw contact id and that row is removed at
        // once, with the selection ignored; the real provider only marks a raw contact deleted
        // unless the caller is a sync adapter.
        final String id = uri.getPathSegments().get(1);
        db.delete("data", "raw_contact_id=?", new String[]{id});
        photoFile(id).delete();
        return db.delete("raw_contacts", "_id=?", new String[]{id});
    }

    /**
     * raw_contacts/#/display_photo: "rw" replaces the display photo and gives the raw contact its
     * photo row; "r" reads it.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final String[] id = {uri.getPathSegments().get(1)};
        if (DatabaseUtils.queryNumEntries(db, "raw_contacts", "_id=?", id) == 0) {
            throw new FileNotFoundException("no raw contact " + id[0]);
        }
        if (mode.contains("w") && DatabaseUtils.queryNumEntries(db, "data", "raw_contact_id=? AND mimetype='" + Photo.CONTENT_ITEM_TYPE + "'", id) == 0) {
            final ContentValues photoRow = new ContentValues();
            photoRow.put("raw_contact_id", id[0]);
            photoRow.put("mimetype", Photo.CONTENT_ITEM_TYPE);
            db.insert("data", null, photoRow);
        }
        // The bytes are stored as written, with no scaling and no thumbnail in data15, unlike the
        // real provider.
        return ParcelFileDescriptor.open(photoFile(id[0]), ParcelFileDescriptor.parseMode(mode.equals("rw") ? "rwt" : mode));
    }

    private File photoFile(String rawContactId) {
        return new File(getContext().getCacheDir(), "display_photo_" + rawContactId);
    }

    @Override
    public String getType(Uri uri) {
        // Always null, unlike the real provider, which gives a MIME type for each kind of URI.
        return null;
    }
}
