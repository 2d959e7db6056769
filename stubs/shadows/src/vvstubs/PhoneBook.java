// Stand-in for a device's contacts provider (ContactsContract): raw contacts, name and phone data rows, and the phones view, in memory.
package vvstubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class PhoneBook extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers a new, empty phone book for ContactsContract's authority. */
	public static PhoneBook install() {
		return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** Adds one contact with one number, as the phone's own contacts app would. */
	public long addPhone(String name, String number) {
		long id = ContentUris.parseId(insert(Uri.parse("content://com.android.contacts/raw_contacts"), new ContentValues()));
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", id);
		v.put("mimetype", "vnd.android.cursor.item/name");
		v.put("data1", name);
		insert(Uri.parse("content://com.android.contacts/data"), v);
		v.put("mimetype", "vnd.android.cursor.item/phone_v2");
		v.put("data1", number);
		v.put("data2", "2");
		insert(Uri.parse("content://com.android.contacts/data"), v);
		return id;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		// A phone row's display name is its contact's name row: data1 when given, else given name (data2) after family name (data3).
		db.execSQL("CREATE VIEW phones AS SELECT p._id AS _id, p.raw_contact_id AS contact_id, p.raw_contact_id AS raw_contact_id,"
				+ " (SELECT COALESCE(n.data1, COALESCE(n.data3, '') || COALESCE(n.data2, '')) FROM data n"
				+ " WHERE n.raw_contact_id = p.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name' LIMIT 1) AS display_name,"
				+ " p.mimetype AS mimetype, p.data1 AS data1, p.data2 AS data2, p.data3 AS data3, 0 AS photo_id"
				+ " FROM data p WHERE p.mimetype = 'vnd.android.cursor.item/phone_v2'");
		return true;
	}

	private static String table(Uri uri) {
		String path = uri.getPath();
		if ("/data/phones".equals(path)) {
			return "phones";
		} else if ("/data".equals(path)) {
			return "data";
		} else if ("/raw_contacts".equals(path)) {
			return "raw_contacts";
		}
		// Only these paths are served; the real provider answers many more, such as phone lookups.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if ("phones".equals(table)) {
			throw new IllegalArgumentException("Read-only URI " + uri);
		}
		long id = db.insertOrThrow(table, "account_name", values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, where the real provider returns a MIME type for each URI.
		return null;
	}
}
