/*
 * Declares the schema of six tables and creates all of them in onCreate, which SQLiteOpenHelper
 * calls the first time it opens a database that does not yet exist. The shorter constructors pass
 * down a null cursor factory and then schema version 1. onUpgrade is empty, so raising the version
 * leaves the existing tables exactly as they are.
 */
package com.vv.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteCreate extends SQLiteOpenHelper {

	/**
	 * SQLite does not enforce varchar lengths, so these widths only set type affinity.
	 */
	final String CREATE_CONTACT_ALL = "create table contact_all(contact_id varchar(20),"
			+ "contact_number varchar(40),contact_mark int,contact_name varchar(50),sortkey varchar(5))";
	final String CREATE_CONTACT_VV = "create table contact_vv(" + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ "contact_id varchar(20)," + "phonenumber varchar(20))";

	final String CREATE_CONTACT_COLLECT = "create table contact_collect("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,contact_id varchar(20))";

	final String CREATE_CONTACT_RECORDS = "create table contact_records("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,phonenumber varchar(50),"
			+ "status int,calltime datetime,endtime datetime,user varchar(20),talktime varchar(20))";

	final String CREATE_USER_MESSAGE = "create table user_message(" + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ "phonenumber varchar(20)," + "location int(2)," + "message varchar(300)," + "msgtime varchar(50),"
			+ "user varchar(20)," + "type varchar(10),isnew int(10),send_status int(10),serial int(10))";
	
	/**
	 * There is no unique constraint on phonenumber and user. Keeping one row per conversation
	 * depends on callers checking before they insert.
	 */
	final String CREATE_MESSAGE_COUNT = "create table message_count(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0,"
					+ "phonenumber varchar(20)," + "count int(10)," + "user varchar(20),msgtime varchar(50))";

	public SqliteCreate(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public SqliteCreate(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public SqliteCreate(Context context, String name) {
		this(context, name, VERSION);
	}

	/**
	 * Used by the two-argument constructor. The framework calls onUpgrade when a stored database
	 * reports a lower version.
	 */
	private static final int VERSION = 1;

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("create a Database");

		// Each statement is a plain create table, so the tables must not already exist when these
		// run.
		db.execSQL(CREATE_CONTACT_ALL);
		db.execSQL(CREATE_CONTACT_VV);
		db.execSQL(CREATE_CONTACT_COLLECT);
		db.execSQL(CREATE_CONTACT_RECORDS);

		db.execSQL(CREATE_USER_MESSAGE);
		db.execSQL(CREATE_MESSAGE_COUNT);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
