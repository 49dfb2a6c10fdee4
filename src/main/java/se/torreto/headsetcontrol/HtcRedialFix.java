/*
 * Adds or removes a single outgoing call-log row, chosen by the redial-fix preference. The row
 * carries a fixed number, a fixed date and the app's own label, and those two fixed values are
 * what deletion matches on.
 */
package se.torreto.headsetcontrol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog.Calls;

import se.torreto.headsetcontrol.enums.Pref;

public class HtcRedialFix {
	
	private static final String DUMMY_NUMBER = "-1";
	private static final long CALL_TIME = 2051222400000l;
	
	public static void runHtcRedialFix(Context context) {
		// With the preference on, the row is written fresh; with it off, the row is removed.
		if (PrefManager.getInstance(context).getPrefBoolean(Pref.HTC_REDIAL_FIX))
			addDummyCall(context);
		else
			deleteDummyCall(context);
	}
	
	private static void addDummyCall(Context context) {
		ContentResolver resolver = context.getContentResolver();
		final String callLabel = context.getString(R.string.htc_redial_fix);
		// Deleting first keeps at most one such row in the log, however often this runs.
		deleteDummyCall(context);
		ContentValues dummyEntry = new ContentValues();
		dummyEntry.put(Calls.NUMBER, DUMMY_NUMBER);
		// The date must stay equal to CALL_TIME, or deleteDummyCall can no longer find the row.
		dummyEntry.put(Calls.DATE, CALL_TIME);
		dummyEntry.put(Calls.DURATION, 0);
		dummyEntry.put(Calls.TYPE, Calls.OUTGOING_TYPE);
		// The row is marked as not new and given zero duration, and the label fills both the
		// cached name and the cached number label.
		dummyEntry.put(Calls.NEW, 0);
		dummyEntry.put(Calls.CACHED_NAME, callLabel);
		dummyEntry.put(Calls.CACHED_NUMBER_TYPE, 0);
		dummyEntry.put(Calls.CACHED_NUMBER_LABEL, callLabel);
		resolver.insert(Calls.CONTENT_URI, dummyEntry);
	}
	
	private static void deleteDummyCall(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// Only the row inserted here matches both its number and its date; real calls from
		// unknown numbers share the number.
		resolver.delete(Calls.CONTENT_URI, Calls.NUMBER + "=? AND " + Calls.DATE + "=?", new String[] { DUMMY_NUMBER, String.valueOf(CALL_TIME) }); //Remove dummy call from log
	}
	
}
