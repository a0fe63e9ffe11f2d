/*
 * Keeps one static SQLiteDatabase that open sets and that every other method uses, so open must
 * run first. The first time the file is created, the helper runs SCHEMA in order: it creates the
 * tables, then seeds one event with its session, its check-in settings and its check-in module.
 * Reads go through toList, which turns each cursor row into a TCObject mapping column names to
 * strings and then closes the cursor. The first-row helpers return an empty TCObject instead of
 * null.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.TCObject;

import java.util.ArrayList;

/**
 * The app's local SQLite database, opened once at the start.
 */
public class DB {

	/**
	 * File name under the app's database directory; open compares against its path to decide
	 * whether to reopen.
	 */
	private static final String NAME = "app.db";

	/** The schema, and the app's own event: check-in on, self-service check-in for it and its sessions */
	private static final String[] SCHEMA = {
		"CREATE TABLE posts (postid TEXT, eventid TEXT, sessionid TEXT, parentpostid TEXT, type TEXT, timestampcreated TEXT, url TEXT, text TEXT, numberofcomments TEXT, numberoflikes TEXT, liked TEXT, username TEXT, attendeeid TEXT, firstname TEXT, name TEXT, imageurl TEXT)",
		"CREATE TABLE userscore (score INTEGER, username TEXT, attendeeid TEXT, firstname TEXT, name TEXT, imageurl TEXT)",
		"CREATE TABLE checkins (id TEXT, attendeeid TEXT, time INTEGER, ischeckin TEXT, deleted TEXT, synced TEXT, parenttype TEXT, parentid TEXT, server_id TEXT)",
		"CREATE TABLE checkinsettings (eventid TEXT, selfserviceeventcheckin TEXT, selfservicesessioncheckin TEXT)",
		"CREATE TABLE events (id TEXT, name TEXT)",
		"CREATE TABLE sessions (id TEXT, eventid TEXT, name TEXT, meeting TEXT)",
		"CREATE TABLE attendees (id TEXT, imageurl TEXT)",
		"CREATE TABLE modules (eventid TEXT, type TEXT)",
		"INSERT INTO events VALUES ('1', 'Car Show 2014')",
		"INSERT INTO sessions VALUES ('1', '1', 'Opening keynote', '0')",
		"INSERT INTO checkinsettings VALUES ('1', '1', '1')",
		"INSERT INTO modules VALUES ('1', 'checkin')"
	};

	/**
	 * Shared by every method; it is null until open has run.
	 */
	private static SQLiteDatabase db;

	public static void open(Context context){
		// already open on this app's database
		if(db != null && db.isOpen() && db.getPath().equals(context.getDatabasePath(NAME).getPath()))
			return;

		// onCreate runs only when the database file does not exist yet, so the seed rows are
		// inserted once per file.
		db = new SQLiteOpenHelper(context, NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Each CREATE TABLE comes before the INSERT that fills it, so this order must be
				// kept.
				for(String sql : SCHEMA)
					db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/**
	 * @return the first row whose column holds the value, or an empty TCObject
	 */
	public static TCObject getFirstObject(String table, String column, String value){
		// The value is bound as a query argument and the limit "1" stops at one row; with no match
		// the list is empty.
		ArrayList<TCObject> list = toList(db.query(table, null, column + " == ?", new String[]{value}, null, null, null, "1"));
		return list.isEmpty() ? new TCObject() : list.get(0);
	}

	/**
	 * @return the first row in that order, or an empty TCObject
	 */
	public static TCObject getFirstObject(String table, String orderBy){
		// orderBy is a raw ORDER BY clause; null leaves the row order to SQLite.
		ArrayList<TCObject> list = toList(db.query(table, null, null, null, null, null, orderBy, "1"));
		return list.isEmpty() ? new TCObject() : list.get(0);
	}

	public static ArrayList<TCObject> getListFromDb(String table, String column, String value, String orderBy){
		// No limit is set, so every matching row is returned, and no match gives an empty list.
		return toList(db.query(table, null, column + " == ?", new String[]{value}, null, null, orderBy));
	}

	public static ArrayList<TCObject> getQueryFromDb(String sql){
		// The SQL runs as given, with no bound arguments.
		return toList(db.rawQuery(sql, null));
	}

	public static void insert(String table, ContentValues values){
		db.insert(table, null, values);
	}

	public static void update(String table, ContentValues values, String where){
		// where is raw SQL with no bound arguments; a null where updates every row.
		db.update(table, values, where, null);
	}

	/**
	 * Removes the rows whose column holds the value; all rows when column is null.
	 */
	public static void remove(String table, String column, String value){
		// A null column deletes every row of the table, whatever value is.
		if(column == null)
			db.delete(table, null, null);
		else
			db.delete(table, column + " == ?", new String[]{value});
	}

	public static int getSize(String table){
		// The row count from queryNumEntries, cast from long to int.
		return (int) DatabaseUtils.queryNumEntries(db, table);
	}

	private static ArrayList<TCObject> toList(Cursor c){
		ArrayList<TCObject> list = new ArrayList<TCObject>();
		// The cursor starts before its first row, so the loop visits each row once, and an empty
		// cursor gives an empty list.
		while(c.moveToNext()){
			TCObject o = new TCObject();
			for(int i = 0; i < c.getColumnCount(); i++)
				o.put(c.getColumnName(i), c.getString(i));
			list.add(o);
		}
		// The cursor is closed here, so no caller ever holds it.
		c.close();
		return list;
	}
}
