/*
 * Defines the app's stored settings. Each constant pairs a storage key with a typed default
 * (boolean, int or string) and an export flag. Option-typed defaults are stored as the option's
 * integer id, so those constants are INT settings. getLabel builds a localized display label for
 * the feedback, button-option, call-action and HTC entries and returns an empty string for the
 * rest. The static finders resolve a constant from its ordinal position, its storage key or its
 * constant name.
 */
package se.torreto.headsetcontrol.enums;

import android.content.Context;

import se.torreto.headsetcontrol.R;

public enum Pref {
	CHECK_CONFLICTS("CheckConflicts", true),
	DELAY("Delay", 500),
	RUNNING("Running", true),
	DOUBLECLICK_DELAY("DoubleclickDelay", 250),
	FEEDBACK_VOL("FeedbackVol", false),
	FEEDBACK_TRACKS("FeedbackTracks", false),
	FEEDBACK_LAUNCH("FeedbackLaunch", false),
	FEEDBACK_PHONE("FeedbackPhone", false),
	TARGET_APP("TargetApp", ""),
	LAUNCH_APPS("LaunchApps", ""),
	TASKER_TASKS("TaskerTasks", ""),
	WAKE_SCREEN("WakeScreen", true),
	UNLOCK_SCREEN("UnlockScreen", false),
	DEBUG("Debug", false),
	VOL_MIN("VolMin", 30),
	VOL_PLUGGED("VolPlugged", -1, false),
	VOL_UNPLUGGED("VolUnplugged", -1, false),
	/**
	 * The numeric suffix of each OPTION_ constant picks the gesture label in getLabel: 1 click, 2
	 * long press, 3 double click, 4 triple click, 5 quadruple click, 6 double long press, 7 triple
	 * long press. In each button group the fifth entry is the one created with export false.
	 */
	OPTION_NEXT_1("OptionNext1", Option.NEXT_TRACK),
	OPTION_NEXT_2("OptionNext2", Option.VOL_UP),
	OPTION_NEXT_3("OptionNext3", Option.NONE),
	OPTION_NEXT_4("OptionNext4", Option.NONE),
	OPTION_NEXT_5("OptionNext5", Option.NONE, false),
	OPTION_NEXT_6("OptionNext6", Option.NONE),
	OPTION_NEXT_7("OptionNext7", Option.NONE),
	OPTION_PREV_1("OptionPrev1", Option.PREV_TRACK),
	OPTION_PREV_2("OptionPrev2", Option.VOL_DOWN),
	OPTION_PREV_3("OptionPrev3", Option.NONE),
	OPTION_PREV_4("OptionPrev4", Option.NONE),
	OPTION_PREV_5("OptionPrev5", Option.NONE, false),
	OPTION_PREV_6("OptionPrev6", Option.NONE),
	OPTION_PREV_7("OptionPrev7", Option.NONE),
	OPTION_PP_1("OptionPlayPause1", Option.PLAY_PAUSE),
	OPTION_PP_2("OptionPlayPause2", Option.VOL_UP),
	OPTION_PP_3("OptionPlayPause3", Option.NEXT_TRACK),
	OPTION_PP_4("OptionPlayPause4", Option.PREV_TRACK),
	OPTION_PP_5("OptionPlayPause5", Option.NONE, false),
	OPTION_PP_6("OptionPlayPause6", Option.VOL_DOWN),
	OPTION_PP_7("OptionPlayPause7", Option.NONE),
	/**
	 * These string defaults are spelled exactly like the OPTION_PP_1 and OPTION_PP_3 constant
	 * names, which is the form findName matches.
	 */
	ACTION_ANSWER_CALL("ActionAnswerCall", "OPTION_PP_1"),
	ACTION_END_CALL("ActionEndCall", "OPTION_PP_1"),
	ACTION_DECLINE_CALL("ActionDeclineCall", "OPTION_PP_3"),
	ACTION_MUTE_CALL("ActionMuteCall", "OPTION_PP_3"),
	UI_MODE("UiMode", 1, false),
	NOTIFICATION("Notification", false),
	HTC_REDIAL_FIX("HtcRedialFix", false),
	;

	/**
	 * Only the default field that matches dataType is assigned by a constructor. The other two
	 * keep the initial values below, so a boolean setting reports defaultInt 0 and defaultString
	 * "".
	 */
	private String key;
	private DataType dataType;
	/**
	 * This initializer is always overwritten, because every constructor assigns export directly or
	 * through a delegating call.
	 */
	private boolean export = true;
	private boolean defaultBoolean = false;
	private int defaultInt = 0;
	private String defaultString = "";

	Pref(String key, boolean defaultVal, boolean export) {
		this.key = key;
		this.dataType = DataType.BOOLEAN;
		this.export = export;
		this.defaultBoolean = defaultVal;
	}

	Pref(String key, boolean defaultVal) {
		this(key, defaultVal, true);
	}

	Pref(String key, int defaultVal, boolean export) {
		this.key = key;
		this.dataType = DataType.INT;
		this.export = export;
		this.defaultInt = defaultVal;
	}

	Pref(String key, int defaultVal) {
		this(key, defaultVal, true);
	}

	/**
	 * Delegates to the int constructor with the option's id, so these constants get dataType INT
	 * and getDefaultInt returns that id.
	 */
	Pref(String key, Option defaultOption) {
		this(key, defaultOption.getId(), true);
	}

	Pref(String key, Option defaultOption, boolean export) {
		this(key, defaultOption.getId(), export);
	}

	Pref(String key, String defaultVal, boolean export) {
		this.key = key;
		this.dataType = DataType.STRING;
		this.export = export;
		this.defaultString = defaultVal;
	}

	Pref(String key, String defaultVal) {
		this(key, defaultVal, true);
	}

	public String getKey() {
		return key;
	}

	public DataType getDataType() {
		return this.dataType;
	}

	public boolean getExport(){
		return export;
	}

	public boolean getDefaultBoolean() {
		return defaultBoolean;
	}

	public int getDefaultInt() {
		return defaultInt;
	}

	public String getDefaultString() {
		return defaultString;
	}

	public String getLabel(Context context) {
		return getLabel(context, false);
	}

	/**
	 * Relies on switch fall-through. A NEXT or PREV case appends its button name while description
	 * is still empty. The following cases see a non-empty string and append "". The PP case then
	 * prefixes the gesture word and breaks. For example, OPTION_PREV_3 with longVersion true gives
	 * doubleclick + " " + _previous, and with false gives only the doubleclick string. Constants
	 * with no case return "".
	 */
	public String getLabel(Context context, boolean longVersion) {
		String description = "";
		switch (this) {
			case FEEDBACK_VOL:
				description = context.getString(R.string.feedback_vol);
				break;
			case FEEDBACK_TRACKS:
				description = context.getString(R.string.feedback_tracks);
				break;
			case FEEDBACK_LAUNCH:
				description = context.getString(R.string.feedback_launch);
				break;
			case FEEDBACK_PHONE:
				description = context.getString(R.string.feedback_phone);
				break;
			// The case lines have no break, so NEXT_7 continues into the PREV_7 and PP_7 lines.
			// The empty-string check makes sure only the first button name is added.
			case OPTION_NEXT_7:
				description += (description.equals("")) ? context.getString(R.string._next) : "";
			case OPTION_PREV_7:
				description += (description.equals("")) ? context.getString(R.string._previous) : "";
			case OPTION_PP_7:
				description += (description.equals("")) ? context.getString(R.string._play_pause) : "";
				// The short version drops the button name entirely, so the same gesture gives the
				// same label in all three groups.
				description = context.getString(R.string.triplelongpress) + ((longVersion) ? " " + description : "");
				break;
			case OPTION_NEXT_6:
				description += (description.equals("")) ? context.getString(R.string._next) : "";
			case OPTION_PREV_6:
				description += (description.equals("")) ? context.getString(R.string._previous) : "";
			case OPTION_PP_6:
				description += (description.equals("")) ? context.getString(R.string._play_pause) : "";
				description = context.getString(R.string.doublelongpress) + ((longVersion) ? " " + description : "");
				break;
			case OPTION_NEXT_2:
				description += (description.equals("")) ? context.getString(R.string._next) : "";
			case OPTION_PREV_2:
				description += (description.equals("")) ? context.getString(R.string._previous) : "";
			case OPTION_PP_2:
				description += (description.equals("")) ? context.getString(R.string._play_pause) : "";
				description = context.getString(R.string.longpress) + ((longVersion) ? " " + description : "");
				break;
			case OPTION_NEXT_5:
				description += (description.equals("")) ? context.getString(R.string._next) : "";
			case OPTION_PREV_5:
				description += (description.equals("")) ? context.getString(R.string._previous) : "";
			case OPTION_PP_5:
				description += (description.equals("")) ? context.getString(R.string._play_pause) : "";
				description = context.getString(R.string.quadrupleclick) + ((longVersion) ? " " + description : "");
				break;
			case OPTION_NEXT_4:
				description += (description.equals("")) ? context.getString(R.string._next) : "";
			case OPTION_PREV_4:
				description += (description.equals("")) ? context.getString(R.string._previous) : "";
			case OPTION_PP_4:
				description += (description.equals("")) ? context.getString(R.string._play_pause) : "";
				description = context.getString(R.string.tripleclick) + ((longVersion) ? " " + description : "");
				break;
			case OPTION_NEXT_3:
				description += (description.equals("")) ? context.getString(R.string._next) : "";
			case OPTION_PREV_3:
				description += (description.equals("")) ? context.getString(R.string._previous) : "";
			case OPTION_PP_3:
				description += (description.equals("")) ? context.getString(R.string._play_pause) : "";
				description = context.getString(R.string.doubleclick) + ((longVersion) ? " " + description : "");
				break;
			case OPTION_NEXT_1:
				description += (description.equals("")) ? context.getString(R.string._next) : "";
			case OPTION_PREV_1:
				description += (description.equals("")) ? context.getString(R.string._previous) : "";
			case OPTION_PP_1:
				description += (description.equals("")) ? context.getString(R.string._play_pause) : "";
				description = context.getString(R.string.click) + ((longVersion) ? " " + description : "");
				break;
			case ACTION_ANSWER_CALL:
				description = context.getString(R.string.answer_call);
				break;
			case ACTION_END_CALL:
				description = context.getString(R.string.end_call);
				break;
			case ACTION_DECLINE_CALL:
				description = context.getString(R.string.decline_call);
				break;
			case ACTION_MUTE_CALL:
				description = context.getString(R.string.mute_call);
				break;
			// This is the last case, so leaving out break has no effect.
			case HTC_REDIAL_FIX:
				description = context.getString(R.string.htc_redial_fix);
		}
		return description;
	}

	/**
	 * Indexes straight into values(), so the position is the declaration order. An index below 0
	 * or at or above the constant count throws ArrayIndexOutOfBoundsException. Reordering the
	 * constants changes which setting a position returns.
	 */
	public static Pref findPosition(int position) {
		return Pref.values()[position];
	}

	/**
	 * Linear scan over every constant that returns null when no key matches, including when key is
	 * null. It does not stop at the first hit, so if keys were ever duplicated the last declared
	 * match would win. The keys above are all distinct.
	 */
	public static Pref findKey(String key) {
		Pref returnPref = null;
		for (Pref pref : Pref.values()) {
			if (pref.getKey().equals(key))
				returnPref = pref;
		}
		return returnPref;
	}

	/**
	 * Works like valueOf but returns null instead of throwing for an unknown or null name. Like
	 * findKey, it keeps the last match and scans every constant.
	 */
	public static Pref findName(String name) {
		Pref returnPref = null;
		for (Pref pref : Pref.values()) {
			if (pref.name().equals(name))
				returnPref = pref;
		}
		return returnPref;
	}

}
