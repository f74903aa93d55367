package com.dorletia.docappointment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UsersDBAdapter {

	public static final String ROW_ID = "_id";
	public static final String FIRSTNAME = "first_name";
	public static final String LASTNAME = "last_name";
	public static final String MEDICARENO = "medicareno";
	public static final String MEDICARELINENO = "medicarelineno";
	public static final String EMAIL = "email";
	public static final String MOBILE = "mobile";
	public static final String USERTYPE = "user_type";
	public static final String COMPANY = "company_name";
	public static final String DOB = "dob";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;
	private static final String DATABASE_TABLE = "Users";

	public UsersDBAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public UsersDBAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "DocAppointment", null, 4);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Creates both tables of the DocAppointment database, for whichever adapter opens it first.
	 * Code reads the columns by index, so their order matters.
	 */
	static void createTables(SQLiteDatabase db) {
		db.execSQL("create table Users (_id integer primary key autoincrement, first_name text, last_name text, medicareno text, medicarelineno text, email text, mobile text, user_type text, company_name text, dob text, username text, password text);");
		db.execSQL("create table Appointments (_id integer primary key autoincrement, doc_appt_id text, surgery text, doctor text, description text, appointment_status text, appointment_time text, event_id text, user_id text);");
	}

	/**
	 * Create a new user using the data provided. If the user is successfully
	 * created return the new rowId for that user, otherwise return a -1 to
	 * indicate failure.
	 * 
	 */
	public long createUser(String first_name, String last_name,
			String medicareno, String medicarelineno, String email,
			String mobile, String user_type, String company_name, String dob,
			String username, String password) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIRSTNAME, first_name);
		initialValues.put(LASTNAME, last_name);
		initialValues.put(MEDICARENO, medicareno);
		initialValues.put(MEDICARELINENO, medicarelineno);
		initialValues.put(EMAIL, email);
		initialValues.put(MOBILE, mobile);
		initialValues.put(USERTYPE, user_type);
		initialValues.put(COMPANY, company_name);
		initialValues.put(DOB, dob);
		initialValues.put(USERNAME, username);
		initialValues.put(PASSWORD, password);
		long user_id = mDb.insert(DATABASE_TABLE, null, initialValues);
		Log.i("UsersDBAdapter", "New use_id = " + user_id);
		return user_id;
	}

	/**
	 * Delete the user with the given rowId
	 * 
	 */
	public boolean deleteUser(long rowId) {

		return mDb.delete(DATABASE_TABLE, ROW_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all users in the database
	 * 
	 * @return Cursor over all users
	 */
	public Cursor getAllUsers() {

		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { ROW_ID,
				FIRSTNAME, LASTNAME, MEDICARENO, MEDICARELINENO, EMAIL, MOBILE,
				USERTYPE, COMPANY, DOB, USERNAME, PASSWORD }, null, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the user that matches the given rowId
	 * 
	 */
	public Cursor getUser(long rowId) throws SQLException {
		String user_id = String.valueOf(rowId);
		Cursor mCursor = mDb.rawQuery("select * from USERS where _id = ?",
				new String[] { user_id });

		Log.i("getUser", "rowId " + user_id);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return the number of users with the given first name, last name and
	 * date of birth
	 * 
	 */
	public long getUserByNameDOB(String firstName, String lastName, String dob)
			throws SQLException {
		Cursor mCursor = mDb
				.rawQuery(
						"select _id from USERS where first_name = ? and last_name = ? and dob = ?",
						new String[] { firstName, lastName, dob });
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		long count = mCursor.getCount();
		mCursor.close();
		return count;
	}

	public long getUserByEmail(String email) throws SQLException {
		Cursor mCursor = mDb.rawQuery(
				"select _id from USERS where email = ?", new String[] { email });
		long count = mCursor.getCount();
		mCursor.close();
		return count;
	}

	public Cursor getUserByType(String userType) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { ROW_ID,
				FIRSTNAME, LASTNAME, MEDICARENO, MEDICARELINENO, EMAIL, MOBILE,
				USERTYPE, COMPANY, DOB, USERNAME, PASSWORD }, "user_type=?",
				new String[] { String.valueOf(userType) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the user using the details provided. The user to be updated is
	 * specified using the rowId, and it is altered to use the values passed
	 * in
	 * 
	 */
	public boolean updateUser(int rowId, String first_name, String last_name,
			String medicareno, String medicarelineno, String email,
			String mobile, String user_type, String company_name, String dob,
			String username, String password) {
		ContentValues args = new ContentValues();
		args.put(FIRSTNAME, first_name);
		args.put(LASTNAME, last_name);
		args.put(MEDICARENO, medicareno);
		args.put(MEDICARELINENO, medicarelineno);
		args.put(EMAIL, email);
		args.put(MOBILE, mobile);
		args.put(USERTYPE, user_type);
		args.put(COMPANY, company_name);
		args.put(DOB, dob);
		args.put(USERNAME, username);
		args.put(PASSWORD, password);

		return mDb.update(DATABASE_TABLE, args, ROW_ID + "=" + rowId, null) > 0;
	}

	public long count() {

		Log.i("UsersDBAdapter", "Number of users = "
				+ DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE));
		return DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);

	}
}
