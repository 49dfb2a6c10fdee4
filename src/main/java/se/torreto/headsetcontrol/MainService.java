/*
 * Runs as a background service that listens for headset plug, media button, phone state and
 * screen-off broadcasts, and tracks whether a wired headset is plugged in. When the plug state
 * changes it stores the current music volume under the state being left. On Ice Cream Sandwich and
 * later, while the app's UI mode preference is non-zero, a timer re-registers the media button
 * receiver with AudioManager every 2 seconds. Other classes reach the same object through
 * getInstance, which onCreate points at the system-created service. It also keeps a foreground
 * notification, reuses one toast, and posts button and action entries to an optional debug list.
 */
package se.torreto.headsetcontrol;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import se.torreto.headsetcontrol.enums.Button;
import se.torreto.headsetcontrol.enums.HeadsetState;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Pref;
import se.torreto.headsetcontrol.settings.MainSettings;
import se.torreto.headsetcontrol.settings.SettingsAdapter;

public class MainService extends Service {

	//Singleton pattern
	private static MainService instance;

	/**
	 * Set by registerReceiver on first registration; setPersistant builds its notification with it
	 * and onDestroy unregisters the receiver from it.
	 */
	public Context context;
	private RemoteControlReceiver receiver;
	public ActionHandler handler = new ActionHandler();
	private AudioManager am;
	private Toast toast;
	public ITelephony telephonyService;
	public KeyguardManager.KeyguardLock lock;
	public boolean isRinging = false, isCalling = false, hasMic = false, isIdle = true;
	/**
	 * UNCHECKED makes the next getHeadsetState call probe AudioManager; after that, the cached
	 * value is returned until setHeadsetState changes it.
	 */
	private HeadsetState headsetState = HeadsetState.UNCHECKED;
	public SettingsAdapter debugAdapter = null;
	private long debugTimestamp = 0;
	private String debugLabel = "";
	public String lastCaller = null;
	public ComponentName receiverComponent = null;

	public Timer timer = null;
	public TimerTask timerTask = null;

	/**
	 * SDK level from which the periodic media button re-registration runs.
	 */
	public final int REGISTER_FIX = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	/**
	 * Long presses count as handled only below this SDK level.
	 */
	public final int LONGPRESS_LIMIT = Build.VERSION_CODES.JELLY_BEAN;
	public final int DELAY_MIN = 250;
	public final int DELAY_MAX = 1000;
	public final int DOUBLECLICK_DELAY_MIN = 100;
	public final int DOUBLECLICK_DELAY_MAX = 1000;

	private Notification notification = null;
	private final int NOTIFICATION_ID = 1;

	/**
	 * Before the system creates the service, this returns a plain object made here; onCreate later
	 * replaces it with the real service.
	 */
	public static MainService getInstance() {
		if(instance == null) {
			instance = new MainService();
		}
		return instance;
	}

	public boolean isNeedingRegisterFix() {
		return android.os.Build.VERSION.SDK_INT >= REGISTER_FIX;
	}
	
	public boolean isHandlingLongPress() {
		return android.os.Build.VERSION.SDK_INT < LONGPRESS_LIMIT;
	}

	public HeadsetState getHeadsetState(Context context) {
		if(headsetState.equals(HeadsetState.UNCHECKED)) {
			try {
				if(am == null) {
					am = (AudioManager) context.getSystemService(AUDIO_SERVICE);
				}

				// isWiredHeadsetOn is looked up by reflection; a missing method or a failed call
				// both give UNKNOWN, which saveVolume ignores.
				Method isWiredHeadsetOn = AudioManager.class.getMethod("isWiredHeadsetOn");
				try {
					if(isWiredHeadsetOn.invoke(am).equals(true)) {
						headsetState = HeadsetState.PLUGGED;
					} else {
						headsetState = HeadsetState.UNPLUGGED;
					}
				} catch (Exception ex) {
					headsetState = HeadsetState.UNKNOWN;
				}
			} catch (NoSuchMethodException nsme) {
				headsetState = HeadsetState.UNKNOWN;
			}
		}
		return headsetState;
	}

	/**
	 * The volume is saved before the state field changes, so it is filed under the old state:
	 * going from PLUGGED to UNPLUGGED writes the current music volume to VOL_PLUGGED. Passing the
	 * current state again does nothing, and hasMic is not updated either.
	 */
	public void setHeadsetState(Context context, HeadsetState headsetState, boolean hasMic, boolean firstLaunch) {
		if(!this.headsetState.equals(headsetState)) {
			saveVolume(context);

			this.headsetState = headsetState;
			this.hasMic = hasMic;
		}
	}

	/**
	 * UNCHECKED is never seen here, because getHeadsetState probes first; only UNKNOWN leaves
	 * without writing a preference.
	 */
	public void saveVolume(Context context) {
		Pref pref = null;
		switch(getHeadsetState(context)) {
		case UNCHECKED:
		case UNKNOWN:
			return;
		case PLUGGED:
			pref = Pref.VOL_PLUGGED;
			break;
		case UNPLUGGED:
			pref = Pref.VOL_UNPLUGGED;
			break;
		}

		if(am == null) {
			am = (AudioManager) context.getSystemService(AUDIO_SERVICE);
		}
		PrefManager.getInstance(context).setPrefInt(pref, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * A label equal to the previous one, such as a second down with no up between, is skipped.
	 * Example: down at 5000 ms, then up at 5120 ms, shows "+120ms". A down that comes 3000 ms
	 * after the last entry shows "0ms", because gaps of 1000 ms or more are shown only for up
	 * events.
	 */
	public void addDebugMessage(Context context, Button button, long time, boolean up) {
		if(debugAdapter != null) {
			String label = context.getString(R.string.button)+" "+context.getString(up ? R.string._up : R.string._down);
			if(!label.equals(debugLabel)) {
				debugLabel = label;
				String time_str = "0ms";
				if(debugTimestamp != 0) {
					long delta = time-debugTimestamp;
					if(up || delta < 1000) {
						time_str = "+"+delta+"ms";
					}
				}
				debugTimestamp = time;
				addDebugMessage(label, time_str, up ? "u" : "d");
			}
		}
	}

	public void addDebugMessage(Context context, Pref pref) {
		if(debugAdapter != null) {
			String label = "";
			switch(pref) {
			case OPTION_PP_1:
			case OPTION_PP_2:
			case OPTION_PP_3:
			case OPTION_PP_4:
			case OPTION_PP_5:
			case OPTION_PP_6:
			case OPTION_PP_7:
				label += context.getString(R.string._play_pause);
				break;
			case OPTION_PREV_1:
			case OPTION_PREV_2:
			case OPTION_PREV_3:
			case OPTION_PREV_4:
			case OPTION_PREV_5:
			case OPTION_PREV_6:
			case OPTION_PREV_7:
				label += context.getString(R.string._previous);
				break;
			case OPTION_NEXT_1:
			case OPTION_NEXT_2:
			case OPTION_NEXT_3:
			case OPTION_NEXT_4:
			case OPTION_NEXT_5:
			case OPTION_NEXT_6:
			case OPTION_NEXT_7:
				label += context.getString(R.string._next);
				break;
			}
			addDebugMessage(pref.getLabel(context), null, "a");
		}
	}

	/**
	 * Callers check that debugAdapter is non-null first. The item at position 1 is removed before
	 * the new entry is appended.
	 */
	private void addDebugMessage(String label, String time, String state) {
		debugAdapter.removeItem(1);
		debugAdapter.addItem(label, ListItemType.DEBUG, -1, new String[] { time == null ? "" : time, state });
		debugAdapter.notifyDataSetChanged();
	}

	public void showToast(Context context, int message) {
		showToast(context, context.getString(message));
	}

	public void showToast(Context context, CharSequence text) {
		// Texts shorter than 40 characters get the short duration. The single Toast is cancelled
		// and refilled, so a new message replaces the one on screen instead of queueing behind it.
		int duration = text.length() < 40 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;

		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		} else {
			toast.cancel();
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();

	}

	public boolean isRunning(Context context) {
		// The service counts as running whenever the UI mode preference is non-zero.
		return PrefManager.getInstance(context).getPrefInt(Pref.UI_MODE) != 0;
	}

	public boolean isAllowed(Context context) {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// An instance that getInstance made before the system created this service gives back
		// what it registered; this service registers its own.
		if(instance != null)
			instance.onDestroy();
		instance = this;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		registerReceiver(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		registerReceiver(this);
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * The broadcast receiver and the saved context are set up only on the first call. The
	 * notification and the timer checks run on every start command.
	 */
	public void registerReceiver(Context context) {
		if(receiver == null) {
			receiver = new RemoteControlReceiver();
			this.context = context;

			IntentFilter inf = new IntentFilter();
			inf.addAction(Intent.ACTION_HEADSET_PLUG);
			inf.addAction(Intent.ACTION_MEDIA_BUTTON);
			inf.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			inf.addAction(Intent.ACTION_SCREEN_OFF);
			inf.setPriority(Integer.MAX_VALUE);

			context.registerReceiver(receiver, inf);
		}

		PrefManager prefManager = PrefManager.getInstance(context);
		setPersistant(prefManager.getPrefBoolean(Pref.NOTIFICATION) && prefManager.getPrefInt(Pref.UI_MODE) != 0);

		// The component and AudioManager are created lazily, because the timer task reads both.
		if(isNeedingRegisterFix()) {
			if(receiverComponent == null) {
				receiverComponent = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
			}

			if(am == null) {
				am = (AudioManager) context.getSystemService(AUDIO_SERVICE);
			}

			if(isRunning(context)) {
				if(timer == null) {
					timer = new Timer();
				}
				if(timerTask == null) {
					// Re-register the media button receiver every 2 seconds
					timerTask = new TimerTask() {
						@Override
						public void run() {
							am.registerMediaButtonEventReceiver(receiverComponent);
						}                 
					};

					// If scheduling throws, for example on a Timer that was already cancelled, a
					// new Timer and task are built and scheduled once more. A second failure is
					// ignored, which leaves re-registration off.
					try {
						timer.schedule(timerTask, 0, 2000);
					} catch(Exception ex) {
						if(timer != null) {
							timer.purge();
							timer = null;
						}
						if(timerTask != null) {
							timerTask.cancel();
						}

						timerTask = new TimerTask() {
							@Override
							public void run() {
								am.registerMediaButtonEventReceiver(receiverComponent);
							}                 
						};

						timer = new Timer();

						try {
							timer.schedule(timerTask, 0, 2000);
						} catch(Exception ex1) { }
					}

				}
			}
		}
	}

	public void unregisterReceiver() {
		unregisterReceiver(false);
	}

	/**
	 * With temp true the foreground notification stays up. In either case the broadcast receiver
	 * stays registered; only onDestroy removes it.
	 */
	public void unregisterReceiver(boolean temp) {
		if(!temp) {
			setPersistant(false);
		}

		if(isNeedingRegisterFix()) {
			if(timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			if(timer != null) {
				timer.cancel();
				timer = null;
			}

			if(am != null && receiverComponent != null) {
				am.unregisterMediaButtonEventReceiver(receiverComponent);
			}
		}
	}

	/**
	 * The null check on notification makes repeated calls with the same value do nothing. The
	 * notification opens MainSettings when tapped.
	 */
	public void setPersistant(boolean persistant) {
		if(persistant) {
			if(notification == null) {
				try {
					notification = new Notification(R.drawable.transparent, getText(R.string.app_name), System.currentTimeMillis());
					notification.setLatestEventInfo(context, getText(R.string.app_name), getText(R.string.notification_extra), PendingIntent.getActivity(context, 0, new Intent(context, MainSettings.class), 0));
					startForeground(NOTIFICATION_ID, notification);
				} catch(Exception ex) { }
			}
		} else {
			if(notification != null) {
				notification = null;
				stopForeground(true);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the timer and drops the notification before the broadcast receiver is removed from
		// the context saved at registration.
		unregisterReceiver();
		if(receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; clients start the service instead.
		return null;
	}

	

}
