/*
 * Lists the actions that can be bound to a click, each with a numeric id stored as an int
 * preference. findId and findPref turn a stored id back into an Option, falling back to NONE for
 * unknown ids. getOptions builds the value and label arrays for a choice list, filtered by the
 * long-only and single-only flags. getText returns the localized label; when given a Pref,
 * LAUNCH_APP also names the chosen app.
 */
package se.torreto.headsetcontrol.enums;

import android.content.Context;

import java.util.LinkedList;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.PrefManager;
import se.torreto.headsetcontrol.R;

public enum Option {
	NONE(0),
	PLAY_PAUSE(1),
	NEXT_TRACK(2),
	PREV_TRACK(3),
	VOL_UP(4),
	VOL_DOWN(5),
	/**
	 * VOL_RISE is the only long-only constant, so it appears only in long-mode lists. Ids skip 6,
	 * 8 and 9, so stored values must go through findId rather than findPosition.
	 */
	VOL_RISE(10, true),
	LAUNCH_APP(7);
	
	private int id;
	private boolean longOnly = false;
	private boolean singleOnly = false;
	
	Option(int id){
		this.id = id;
	}
	
	Option(int id, boolean longOnly){
		this(id);
		this.longOnly = longOnly;
	}
	
	Option(int id, boolean longOnly, boolean singleOnly){
		this(id, longOnly);
		this.singleOnly = singleOnly;
	}
	
	public int getId() {
		return id;
	}
	
	public boolean getLongOnly() {
		return longOnly;
	}
	
	public boolean getSingleOnly() {
		return singleOnly;
	}
	
	public String getText(Context context, Pref pref) {
		switch(this) {
			case LAUNCH_APP:
				// The app name comes from AppManager, looked up from the app stored under the
				// given pref.
				return context.getString(R.string.launch) 
						+ ": " 
						+ new AppManager().getApplicationLabel(context, pref);
			default:
				return getText(context);
		}
	}
	
	public String getText(Context context) {
		switch(this) {
			case NONE:
				return context.getString(R.string.option_none);
			case PLAY_PAUSE:
				return context.getString(R.string.option_play_pause);
			case NEXT_TRACK:
				return context.getString(R.string.option_next_track);
			case PREV_TRACK:
				return context.getString(R.string.option_prev_track);
			case VOL_UP:
				return context.getString(R.string.option_vol_up);
			case VOL_DOWN:
				return context.getString(R.string.option_vol_down);
			case VOL_RISE:
				return context.getString(R.string.option_vol_rise);
			case LAUNCH_APP:
				return context.getString(R.string.option_launch_app);
		}
		
		return "";
	}
	
	public static Option findId(int id) {
		for(Option e : Option.values()) {
			if(e.getId() == id)
				return e;
		}
		
		return Option.NONE;
	}
	
	/**
	 * This indexes by declaration order, not by id. For example, position 7 is LAUNCH_APP with id
	 * 7, but position 6 is VOL_RISE with id 10.
	 */
	public static Option findPosition(int position) {
		return Option.values()[position];
	}
	
	public static String findPrefText(Context context, Pref pref) {
		return findId(PrefManager.getInstance(context).getPrefInt(pref)).getText(context, pref);
	}
	
	public static Option findPref(Context context, Pref pref) {
		return findId(PrefManager.getInstance(context).getPrefInt(pref));
	}
	
	public static CharSequence[][] getOptions(Context context) {
		return getOptions(context, true);
	}
	
	public static CharSequence[][] getOptions(Context context, boolean longMode) {
		LinkedList<CharSequence> labelList = new LinkedList<CharSequence>();
		LinkedList<CharSequence> valueList = new LinkedList<CharSequence>();
		
		for(Option e : Option.values()) {
			// With longMode false, long-only VOL_RISE is dropped. With longMode true, single-only
			// options would be dropped, but no constant sets that flag, so every option is kept.
			if((longMode || !e.getLongOnly()) && (!longMode || !e.getSingleOnly())) {
				labelList.add(e.getText(context));
				valueList.add(Integer.toString(e.getId()));
			}
		}
		
		// Values come first and labels second, in matching order, with ids as decimal strings such
		// as "10".
		return new CharSequence[][]{
				valueList.toArray(new CharSequence[]{}), 
				labelList.toArray(new CharSequence[]{})
		};
	}
}
