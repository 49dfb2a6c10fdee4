/*
 * Wraps one SharedPreferences file as a process-wide singleton that reads and writes values keyed
 * by Pref entries. Reads first check UI_MODE: when it is 1, most keys return their defaults
 * instead of stored values. Writes commit synchronously, then some keys act on MainService or run
 * the HTC redial routine.
 */
package se.torreto.headsetcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import se.torreto.headsetcontrol.enums.Pref;

public class PrefManager {
	public final String PREF_NAME = "Settings";
	private SharedPreferences Settings;
	private static PrefManager instance;
	private Context con;
	
	private PrefManager(Context con){
		// The application context is kept so the long-lived singleton does not hold an Activity.
		this.con = con.getApplicationContext();
		Settings = this.con.getSharedPreferences(PREF_NAME, 0);
	}
	
	public static PrefManager getInstance(Context con){
		// Only the first caller's context builds the instance; later contexts are ignored.
		return instance == null ? instance = new PrefManager(con) : instance;
	}
	
	//Get preference methods
	public int getPrefInt(Pref key){
		// These keys are read directly so that reading UI_MODE in the default branch does not
		// recurse forever.
		switch(key){
			case VOL_PLUGGED:
			case VOL_UNPLUGGED:
			case UI_MODE:
				return Settings.getInt(key.getKey(), key.getDefaultInt());
			default:
				// In UI mode 1 the other settings always use their defaults
				if(getPrefInt(Pref.UI_MODE) == 1)
					return key.getDefaultInt();
				return Settings.getInt(key.getKey(), key.getDefaultInt());
		}
	}
	
	public boolean getPrefBoolean(Pref key){
		// In UI mode 1 only RUNNING, DEBUG and CHECK_CONFLICTS keep their stored values.
		if(getPrefInt(Pref.UI_MODE) != 1)
			return Settings.getBoolean(key.getKey(), key.getDefaultBoolean());
		switch(key){
			case RUNNING:
			case DEBUG:
			case CHECK_CONFLICTS:
				return Settings.getBoolean(key.getKey(), key.getDefaultBoolean());
			default:
				return key.getDefaultBoolean();
		}
	}
	
	
	public String getPrefString(Pref key){
		return getPrefInt(Pref.UI_MODE) != 1 ? 
			Settings.getString(key.getKey(), key.getDefaultString()):key.getDefaultString();
	}
	
	
	
	//Set preference methods
	public void setPrefInt(Pref key, int value){
		SharedPreferences.Editor editor = Settings.edit();
		editor.putInt(key.getKey(), value);
		editor.commit();
		MainService service = MainService.getInstance();
		if(service != null){
			switch(key){
				case UI_MODE:
					// Mode 0 unregisters the receiver; any other value, e.g. 1 or 2, registers it.
					switch(value){
						case 0:
							service.unregisterReceiver();
							break;
						default:
							service.registerReceiver(con);
							break;
					}
					break;
				default:
					break;
			}
		}
	}
	
	public void setPrefBoolean(Pref key, boolean value){
		SharedPreferences.Editor editor = Settings.edit();
		editor.putBoolean(key.getKey(), value);
		editor.commit();
		switch(key){
			case HTC_REDIAL_FIX:
				HtcRedialFix.runHtcRedialFix(con);
				break;
			case NOTIFICATION:
				MainService.getInstance().setPersistant(value);
				break;
			case RUNNING:
				if(value)
					MainService.getInstance().registerReceiver(con);
				else
					MainService.getInstance().unregisterReceiver();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Unlike the other setters, this has no side effects.
	 */
	public void setPrefString(Pref key, String value){
		SharedPreferences.Editor editor = Settings.edit();
		editor.putString(key.getKey(), value);
		editor.commit();
	}
}
