package com.dorletia.docappointment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Simple appointments database access helper class. Defines the basic CRUD operations
 * for the app, and gives the ability to list all appointments as well as
 * retrieve or modify a specific appointment.
 * 
 */

public class AppointmentsDBAdapter {

    // This class is designed to operate with the appointment table only.
	
    private static final String DATABASE_TABLE = "Appointments";

    public static final String ROW_ID = "_id";
    public static final String APPOINTMENTID = "doc_appt_id";
    public static final String SURGERY = "surgery";
    public static final String DOCTOR = "doctor";
    public static final String DESCRIPTION = "description";
    public static final String APPOINTMENTSTATUS = "appointment_status";
    public static final String APPOINTMENTTIME = "appointment_time";
    public static final String EVENTID = "event_id";
    public static final String USERID = "user_id";
    
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    public AppointmentsDBAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the doctor appointments database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public AppointmentsDBAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }


    /**
     * Create a new appointment using the appointment id, surgery, doctor, description, status, time, eventID and userID provided.
     * If the appointment is successfully created return the new rowId for that appointment,
     * otherwise return a -1 to indicate failure.
     * 
     * @param doc_appt_id
     * @param surgery
     * @param doctor
     * @param description
     * @param appointment_status
     * @param appointment_time
     * @param event_id
     * @param user_id
     * @return rowId or -1 if failed
     */
    public long createAppointment(String doc_appt_id,String surgery, String doctor, String description, 
    		String appointment_status, String appointment_time, String event_id, String user_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(APPOINTMENTID, doc_appt_id);
        initialValues.put(SURGERY, surgery);
        initialValues.put(DOCTOR, doctor);
        initialValues.put(DESCRIPTION,description);
        initialValues.put(APPOINTMENTSTATUS,appointment_status);
        initialValues.put(APPOINTMENTTIME,appointment_time);
        initialValues.put(EVENTID,event_id);
        initialValues.put(USERID,user_id);
        
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }


    /**
     * Delete the appointments with the given appointment id
     * 
     * @param appID appointment id of the appointments to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteAppointment(String appID) {

        return mDb.delete(DATABASE_TABLE, APPOINTMENTID + "=?", new String[] { String.valueOf(appID) }) > 0;
    }

    /**
     * Return a Cursor over the list of all appointments in the database
     * 
     * @return Cursor over all appointments
     */
    public Cursor getAllAppointments() {
    	String[] columns = new String[] {
        		 ROW_ID,
        		 APPOINTMENTID,
        		 SURGERY,
        		 DOCTOR,
        		 DESCRIPTION,
        		 APPOINTMENTSTATUS,
        		 APPOINTMENTTIME,
        		 EVENTID,
        		 USERID
        	};
        return mDb.query(DATABASE_TABLE, columns, null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the appointment that matches the given
     * surgery, doctor, description and time
     * 
     * @param surgery surgery of the appointment to retrieve
     * @param doctor doctor of the appointment to retrieve
     * @param desc description of the appointment to retrieve
     * @param time time of the appointment to retrieve
     * @return Cursor positioned to matching appointment, if found
     * @throws SQLException if appointment could not be found/retrieved
     */
    public Cursor getAppointment(String surgery, String doctor, String desc, String time) throws SQLException {

        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {
                        ROW_ID, APPOINTMENTID, SURGERY, DOCTOR, DESCRIPTION, APPOINTMENTSTATUS, APPOINTMENTTIME, EVENTID, USERID }, SURGERY + "=? and " + DOCTOR + "=? and " + DESCRIPTION + "=? and " + APPOINTMENTTIME + "=?",
                        new String[] { String.valueOf(surgery), String.valueOf(doctor), String.valueOf(desc), String.valueOf(time) },
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Update the appointment using the details provided. The row to be updated is
     * specified using the rowId, and it is altered
     * updated to match the parameters passed in.
     * 
     * @param rowId id of appointment to update
     * @param doc_appt_id value to set appointment id to
     * @param surgery value to set surgery to
     * @param doctor value to set doctor to
     * @param desc value to set description to
     * @param appt_status value to set appointment status to
     * @param appt_time value to set appointment time to
     * @param event_id value to set event id to
     * @param user_id value to set user id to
     * @return true if the appointment was successfully updated, false otherwise
     */
    public boolean updateAppointment(long rowId, String doc_appt_id, String surgery, String doctor, 
    	    	String desc, String appt_status, String appt_time, String event_id, String user_id) {
        ContentValues args = new ContentValues();
        args.put(APPOINTMENTID, doc_appt_id);
        args.put(SURGERY, surgery);
        args.put(DOCTOR, doctor);
        args.put(DESCRIPTION, desc);
        args.put(APPOINTMENTSTATUS, appt_status);
        args.put(APPOINTMENTTIME, appt_time);
        args.put(EVENTID, event_id);
        args.put(USERID, user_id);
        
        return mDb.update(DATABASE_TABLE, args, ROW_ID + "=" + rowId, null) > 0;
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "DocAppointment", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            UsersDBAdapter.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
