/*
 * Wraps one lazily opened SQLite file, vvclient.db, with reads and writes over six tables: the
 * contact list, numbers kept in contact_vv, favourites, call records, stored messages and
 * per-conversation message counts. Callers get it through getInstance, and each method calls
 * getInstance().init() first so the shared connection is open before the query runs. Methods that
 * return a Cursor leave it open, and the caller must close it. The others read what they need and
 * close their own cursor. Several lookups match any stored number that ends with the same last 8
 * characters as the given number.
 */
package com.vv.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velberen.vvipphone.bean.MsgEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHelper {
	/**
	 * The single connection used by every method. It stays null until init opens it.
	 */
	private SQLiteDatabase db;
	private static DatabaseHelper INSTANCE;
	private static Object INSTANCE_LOCK = new Object();

	/**
	 * Double-checked locking. init runs here only when the first, unlocked check found no
	 * instance. Later calls return the existing object without taking the lock.
	 */
	public static DatabaseHelper getInstance() {
		if (INSTANCE == null) {
			synchronized (INSTANCE_LOCK) {
				if (INSTANCE == null) {
					INSTANCE = new DatabaseHelper();
				}
				INSTANCE.init();
			}
		}
		return INSTANCE;
	}

	/**
	 * Opens or creates the file at the application's database path. Once db is set, later calls do
	 * nothing, so each instance opens the file at most once.
	 */
	public void init() {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(android.app.ActivityThread.currentApplication()
					.getDatabasePath("vvclient.db").getPath(),
					null);// 连接数据库 得到实例
		}
	}

	/**
	 * Exact match on contact_number. Returns the first row's contact_id, or null when no row
	 * matches.
	 */
	public String getIdByNumber(String number) {
		getInstance().init();
		String id = null;
		String sql = "select contact_id from contact_all where contact_number=?";
		Cursor phoneCursor = db.rawQuery(sql, new String[] { number });
		if (phoneCursor != null && phoneCursor.moveToNext()) {
			id = phoneCursor.getString(0);
		}
		phoneCursor.close();
		return id;
	}

	public void insertVVNumber(String contactid, String phonenumber) {
		getInstance().init();
		// An id of "-1" only ever inserts, and only when no stored number shares the last 8
		// characters. A number that is already known keeps its row unchanged.
		if ("-1".equals(contactid)) {
			if (isVVNumber(phonenumber) == 0) {
				String sql = "insert into contact_vv(contact_id,phonenumber) values(?,?)";
				db.execSQL(sql, new String[] { contactid, phonenumber });
			}
		} else {
			// isVVNumber matches on the last 8 characters, and the update below matches the same
			// rows, so a number stored in another form also takes the contact id.
			if (isVVNumber(phonenumber) == 0) {
				String sql = "insert into contact_vv(contact_id,phonenumber) values(?,?)";
				db.execSQL(sql, new String[] { contactid, phonenumber });
			} else {
				// 更新contactid
				String shortString = phonenumber.substring(Math.max(0, phonenumber.length() - 8));
				db.execSQL("update contact_vv set contact_id=? where phonenumber like ?",
						new String[] { contactid, "%" + shortString });
			}
		}

	}

	/**
	 * Inserts with no duplicate check. Inserting the same id twice leaves two rows, and
	 * deleteCollectId removes both.
	 */
	public void insertCollectId(String contactid) {
		getInstance().init();
		String sql = "insert into contact_collect(contact_id) values(?)";
		db.execSQL(sql, new String[] { contactid });

	}

	public void deleteCollectId(String contactid) {
		getInstance().init();
		db.execSQL("delete from contact_collect where contact_id=?",
				new String[] { contactid });
	}

	/**
	 * There is no ORDER BY, so rows come back in whatever order SQLite returns them.
	 */
	public Cursor getCollectId() {
		getInstance().init();
		String sql = "select contact_id from contact_collect ";
		return db.rawQuery(sql, null);
	}

	// 根据collect数据获取对应的number 列表
	public Cursor getNumberListByCollectId(String id) {
		getInstance().init();
		// COLLATE LOCALIZED is the Android SQLite collation that sorts sortkey by the device
		// locale.
		String sql = "select contact_id,contact_name,contact_number,sortkey from contact_all where contact_id = ?"
				+ " order by sortkey COLLATE LOCALIZED asc";
		return db.rawQuery(sql, new String[] { id });
	}

	/**
	 * Returns every stored number as saved, duplicates included. The list is empty when the table
	 * has no rows.
	 */
	public ArrayList<String> getAllVVNumber() {
		getInstance().init();
		ArrayList<String> vvcontact = new ArrayList<String>();
		String sql = "select phonenumber from contact_vv ";
		Cursor vvCursor = db.rawQuery(sql, null);
		while (vvCursor.moveToNext()) {
			vvcontact.add(vvCursor.getString(0));
		}
		vvCursor.close();

		return vvcontact;

	}

	public Cursor getVVContact() {
		getInstance().init();
		String sql = "select contact_id,phonenumber from contact_vv ";
		Cursor vvCursor = db.rawQuery(sql, null);
		return vvCursor;
	}

	public Cursor getAllNumberList() {
		getInstance().init();
		String sql = "select contact_id,contact_name,contact_number,sortkey from contact_all order by sortkey COLLATE LOCALIZED asc";
		Cursor allNumberCursor = db.rawQuery(sql, null);
		return allNumberCursor;
	}

	/**
	 * count(*) always yields exactly one row, so the loop reads it once. The result is 0 for an
	 * empty table.
	 */
	public int getNumberCount() {
		getInstance().init();
		int count = 0;
		String sql = "select count(*) from contact_all";
		Cursor countCursor = db.rawQuery(sql, null);
		while (countCursor.moveToNext()) {
			count = countCursor.getInt(0);
		}
		countCursor.close();
		return count;
	}

	public void insertNumberList(String contactid, String name, String phone,
			String last) {
		getInstance().init();
		// contact_mark is always stored as 0, and the last parameter becomes sortkey.
		String sql = "insert into contact_all(contact_id,contact_number,contact_mark,contact_name,sortkey) values(?,?,0,?,?)";
		db.execSQL(sql, new String[] { contactid, phone, name, last });

	}

	/**
	 * Exact match, unlike the suffix match in isVVNumber. If several rows match, the last one read
	 * wins. "-1" means not found, the same value insertVVNumber treats as having no contact.
	 */
	public String getVVIdByNumber(String phoneNb) {
		getInstance().init();
		String contact_id = "-1";
		Cursor cursor = db
				.rawQuery("select contact_id from contact_vv where phonenumber=?",
						new String[] { phoneNb });
		while (cursor.moveToNext()) {
			contact_id = cursor.getString(0);
		}
		cursor.close();
		return contact_id;
	}

	/**
	 * Returns 1 if any contact_vv number ends with the last 8 characters of number, or with the
	 * whole number when it has 8 or fewer characters, and 0 otherwise. Example: "13812345678"
	 * searches "%12345678". A null number throws on length().
	 */
	public int isVVNumber(String number) {
		getInstance().init();
		int mark = 0;
		String shortString = number;
		if (number.length() > 8) {
			shortString = number.substring(number.length() - 8, number.length());
		}
		Cursor cursor = db
				.rawQuery("select * from contact_vv where phonenumber like ?",
						new String[] { "%" + shortString });
		while (cursor.moveToNext()) {
			mark = 1;
		}
		cursor.close();
		return mark;

	}

	/**
	 * Returns 1 if the id appears at least once in contact_collect, else 0.
	 */
	public int isCollectId(String contactid) {
		getInstance().init();
		int mark = 0;
		Cursor cursor = db.rawQuery(
				"select * from contact_collect where contact_id=?",
				new String[] { contactid });
		while (cursor.moveToNext()) {
			mark = 1;
		}
		cursor.close();
		return mark;

	}

	public void InsertRecords(String phonenumber, int status, String calltime,
			String talktime, String user) {
		getInstance().init();
		Log.d("VV", " number=" + phonenumber + " status=" + status
				+ " startTime=" + calltime + " talkTime=" + talktime + " user="
				+ user);

		// endtime is not a parameter. SQLite sets it to the local current time when the row is
		// inserted.
		String sql = "INSERT INTO contact_records(phonenumber,status,calltime,endtime,user,talktime)"
				+ " VALUES(?,?,?,datetime('now','localtime'),?,?)";
		// Bind order follows the column list, so user comes before talktime here, unlike the
		// parameter order.
		Object[] bindArgs = { phonenumber, status, calltime, user, talktime };
		db.execSQL(sql, bindArgs);
	}

	public Cursor getRecords(String startwith, String user, int status) {
		getInstance().init();
		Cursor cursor;
		// A status of 0 means no status filter, and any other value keeps only rows with that
		// status. In both cases startwith matches anywhere inside the number.
		if (status == 0) {
			String sql = "select id,phonenumber,status,calltime,endtime from contact_records where user=? and "
					+ " phonenumber like ? order by calltime desc";
			cursor = db.rawQuery(sql, new String[] { user, "%" + startwith + "%" });
		} else {
			String sql = "select id,phonenumber,status,calltime,endtime from contact_records where user=? and "
					+ " status=? and  phonenumber like ? order by calltime desc";
			cursor = db.rawQuery(sql,
					new String[] { user, Integer.toString(status), "%" + startwith + "%" });
		}

		return cursor;
	}

	public Cursor getCallDetails(String number, String user) {
		getInstance().init();
		String sql = "select id,phonenumber,status,calltime,endtime,talktime from contact_records where user=? "
				+ "and  phonenumber=? order by calltime desc";
		return db.rawQuery(sql, new String[] { user, number });

	}

	public void deleteRecords(String flag) {
		getInstance().init();
		// The literal "ALL" clears the whole table. Any other value is treated as a phone number
		// and deletes its records by exact match.
		if ("ALL".equals(flag)) {
			String sql = "delete from contact_records";
			db.execSQL(sql);
		} else {
			db.delete("contact_records", "phonenumber=?", new String[] { flag });
		}

	}

	// for search
	public Cursor getSearchContacts(String startwith) {
		getInstance().init();
		// The same substring pattern is bound to both name and number, so a row matching either
		// one is returned.
		String sql = "select contact_name,contact_number from contact_all where contact_name like ? or contact_number like ?";
		return db.rawQuery(sql, new String[] { "%" + startwith + "%",
				"%" + startwith + "%" });
	}

	/**
	 * Reads the count stored for this user against one fixed number. Returns 0 when no row exists,
	 * or the last row's count if there are several.
	 */
	public int getCSCount(String userNb) {
		getInstance().init();
		int result = 0;
		String sql = "select count from message_count where user=? and phonenumber=?";
		Cursor cursor = db.rawQuery(sql, new String[] { userNb,
				"16600000000" });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = cursor.getInt(0);
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}

	// delete message from the number
	public void deleteMessageFromNumber(String number) {
		getInstance().init();
		// Both tables are cleared together so the per-number counts match the messages left. "ALL"
		// empties them for every user.
		if ("ALL".equals(number)) {
			db.execSQL("delete from user_message");
			db.execSQL("delete from message_count");
		} else {
			db.execSQL("delete from user_message where phonenumber=?", new String[] { number });
			db.execSQL("delete from message_count where phonenumber=?", new String[] { number });
		}

	}

	// get messageCount(Cursor)
	public Cursor getMessageCountFromUser(String userNb) {
		getInstance().init();
		// msgtime is stored as text, so the newest-first order follows string comparison.
		String sql = "select phonenumber,count from message_count where user=? order by msgtime DESC";
		return db.rawQuery(sql, new String[] { userNb });

	}

	// 未读消息
	public void getNewMessageCount(HashMap<String, Integer> messageCountInit,
			String userNb) {
		getInstance().init();
		// Counts rows with location 0 and isnew 1 for each number and puts the counts into the
		// caller's map, overwriting keys that already exist. Numbers with no such rows keep
		// whatever value the map held.
		String sql = "select phoneNumber,count(*) from user_message where user=? and location=? and isnew=? GROUP BY phoneNumber";
		Cursor cursor = db.rawQuery(sql, new String[] { userNb, "0", "1" });

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String phoneNumber;
				int messageCount;
				phoneNumber = cursor.getString(0);
				messageCount = cursor.getInt(1);
				messageCountInit.put(phoneNumber, messageCount);
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

	}

	/**
	 * Uses the same filter as getNewMessageCount, but across all users and numbers.
	 */
	public int getAllNewMessageCount() {
		getInstance().init();
		int count = 0;
		String sql = "select count(*) from user_message where "
				+ "location=? and isnew=? ";
		Cursor cursor = db.rawQuery(sql, new String[] { "0", "1" });

		if (cursor != null) {
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return count;
	}

	public void updateSendMsgStatus(int serial,int status){
		getInstance().init();
		// Every row carrying this serial is updated.
		db.execSQL("update user_message set send_status='" + status +"' where serial='"
				+ serial + "'");
	}
	
	public String getNameByNumber(String number) {
		getInstance().init();
		// Suffix match on the last 8 characters, as in isVVNumber. Returns the first matching
		// name, or null.
		String sql = "select contact_name from contact_all where contact_number like ?";
		String shortString = number;
		if (number.length() > 8) {
			shortString = number.substring(number.length() - 8, number.length());
		}

		Cursor phoneCursor = db.rawQuery(sql, new String[] { "%" + shortString });
		String name = null;
		if (phoneCursor != null && phoneCursor.moveToNext()) {
			name = phoneCursor.getString(0);
		}
		phoneCursor.close();
		return name;
	}

	public Cursor getOldMessage(String number, String user) {
		getInstance().init();
		// Ascending id gives insertion order, so the oldest message comes first.
		String sql = "select message,location,msgtime,type,send_status ,serial  from user_message where phonenumber=? and user=? order by id asc";
		return db.rawQuery(sql, new String[] { number, user });
	}

	public Cursor getLastMessage(String number, String user) {
		getInstance().init();
		// limit 0,1 keeps only the row with the highest id, which is the last one inserted.
		String sql = "select message,msgtime,type from user_message where phonenumber=? and user=? order by id desc limit 0,1";
		return db.rawQuery(sql, new String[] { number, user });
	}

	public void deleteMsg(String msgTime) {
		getInstance().init();
		// Deletes every message with this msgtime, across all numbers and users.
		String sql = "delete from user_message where msgtime=?";
		db.execSQL(sql, new String[] { msgTime });
	}

	/**
	 * With add set, the count goes up by one and msgtime moves to the new message. Otherwise only
	 * the count drops by one. Either update changes nothing when no row exists, so the row has to
	 * come from insertMessageCount.
	 */
	public void dealMessageCount(String number, String user, String msgtime,
			boolean add) {
		getInstance().init();
		String sql;
		String[] bindArgs;
		if (add) {
			sql = "update message_count set count=(count+1),msgtime=? where phonenumber=? and user=?";
			bindArgs = new String[] { msgtime, number, user };
		} else {
			sql = "update message_count set count=(count-1) where phonenumber=? and user=?";
			bindArgs = new String[] { number, user };
		}
		db.execSQL(sql, bindArgs);

	}

	public void insertMessageCount(String phonenumber, String user,String msgtime) {
		getInstance().init();
		// A new conversation row starts with a count of 1.
		Object[] bindArgs = { phonenumber, 1, user,msgtime };
		db.execSQL(
				"insert into message_count(phonenumber,count,user,msgtime) values(?,?,?,?)",
				bindArgs);

	}

	public void saveMsg(String user, String number, MsgEntity currentMsg) {
		getInstance().init();
		// isnew is always saved as 1. The values follow the column order of the INSERT below.
		Object[] preSaveObj = { number, currentMsg.getLocation(),
				currentMsg.getMessage(), currentMsg.getDate(), user,
				currentMsg.getMsgType(), 1,currentMsg.getSend_status(),currentMsg.getSerial() };
		String sql = "INSERT INTO user_message(phonenumber,location,message,msgtime,user,type,isnew,send_status,serial)"
				+ " VALUES(?,?,?,?,?,?,?,?,?)";
		db.execSQL(sql, preSaveObj);
	}

	/**
	 * Checks for a message_count row, not for any rows in user_message.
	 */
	public boolean hasMessage(String user, String number) {
		getInstance().init();
		boolean find = false;
		String sql = "select * from message_count where phonenumber=? and user=?";
		Cursor cursor = db.rawQuery(sql, new String[] { number, user });
		if (cursor.moveToNext()) {
			find = true;
		}
		cursor.close();
		return find;
	}

	// when received the message.View the details by the phoneNumber,the
	// messages will change as read.
	public void clearNewMessageCount(String number) {
		// Marks all of this number's messages as read for every user. message_count is left
		// unchanged.
		getInstance().init();
		db.execSQL("update user_message set isnew='0' where phonenumber=?",
				new String[] { number });

	}

	public Cursor getContactByNumber(String number) {
		getInstance().init();
		String sql = "select contact_number,contact_name from contact_all where contact_number=?";
		return db.rawQuery(sql, new String[]{number});
	}
	
	/**
	 * Passing a null where clause deletes every row. The return value is the number of rows
	 * removed.
	 */
	public int deleteAllContact(){
		getInstance().init();
		return db.delete("contact_all", null, null);
	}
}
