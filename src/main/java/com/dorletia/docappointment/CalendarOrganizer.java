/*
 * Hands a new event to the device's calendar app through an insert intent, so the user reviews and
 * saves it there; nothing is written to the calendar directly.
 */
package com.dorletia.docappointment;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Puts an event into the device calendar through the calendar app's insert screen.
 */
public class CalendarOrganizer {

	/**
	 * begin and end are epoch milliseconds, as the CalendarContract time extras take them.
	 */
	public void createEvent(long begin, long end, String title, String description, String location, boolean allDay, Context context) {
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
		intent.putExtra(CalendarContract.Events.TITLE, title);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
		context.startActivity(intent);
	}
}
