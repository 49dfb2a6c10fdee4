/*
 * Tests of press handling from end to end. Each test stores prefs, calls startService, then
 * delivers button, phone-state, plug or screen-off broadcasts through deliver. It checks the media
 * keys in sent, the STREAM_MUSIC volume, toasts, started activities and call-log writes. Time
 * moves on Robolectric's looper clock: a click is a 50 ms press, holding steps the volume every
 * 500 ms, and a 300 ms wait closes the multiclick window.
 */
package se.torreto.headsetcontrol;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Headset button presses, calls, plugging and screen off, sent to the app as the platform sends them. */
public class ReceiverTest extends AppTestBase {
	/**
	 * These lists are what mediaKeysSent returns for one sent key, down before up.
	 */
	private static final List<String> PLAY_PAUSE = keys(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	private static final List<String> HOOK = keys(KeyEvent.KEYCODE_HEADSETHOOK);

	private static List<String> keys(int keyCode) {
		return Arrays.asList(keyCode + " down", keyCode + " up");
	}

	private AudioManager audio;

	@Before
	public void audio() {
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	private int volume() {
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** Clicks n times and lets the multiclick window close. */
	private void clicks(int n) {
		// Each press takes 50 ms held plus 60 ms after. Three clicks therefore take 330 ms, then
		// 300 ms more pass before the keys are read.
		for (int i = 0; i < n; i++)
			press(50);
		idleFor(300);
	}

	private List<String> takeMediaKeys() {
		List<String> keys = mediaKeysSent();
		// Clearing sent keeps each step's keys apart from those of the next.
		sent.clear();
		return keys;
	}

	@Test
	public void easyClicksSendPlayPauseNextAndPrevious() {
		startService();

		clicks(1);
		assertEquals(PLAY_PAUSE, takeMediaKeys());
		// The app's own key, marked as such, comes back to its receiver and is left alone.
		Intent own = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("ignr", true)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		deliver(own, true);
		idleFor(1000);
		assertTrue(sent.isEmpty());
		clicks(2);
		assertEquals(keys(KeyEvent.KEYCODE_MEDIA_NEXT), takeMediaKeys());
		clicks(3);
		assertEquals(keys(KeyEvent.KEYCODE_MEDIA_PREVIOUS), takeMediaKeys());
	}

	@Test
	public void easyHoldStepsTheVolumeUpWhileHeldAndDoubleHoldDown() {
		startService();
		// From 5, each 500 ms of holding adds one: 6 after 500 ms and 7 after 1000 ms.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		button(KeyEvent.ACTION_DOWN);
		idleFor(500);
		assertEquals(6, volume());
		idleFor(500);
		assertEquals(7, volume());
		button(KeyEvent.ACTION_UP);
		// A press just after the hold, shorter than the hold delay, is a click and not a step.
		idleFor(100);
		// 450 ms is under the 500 ms hold step, so the press is a click: play/pause goes out and
		// the volume stays 7.
		press(450);
		idleFor(1000);
		assertEquals(7, volume());
		assertEquals(PLAY_PAUSE, takeMediaKeys());

		// A click followed by a hold makes a double hold, which steps down from 7 to 6 and sends
		// no key.
		press(50);
		button(KeyEvent.ACTION_DOWN);
		idleFor(500);
		button(KeyEvent.ACTION_UP);
		assertEquals(6, volume());
		assertTrue(mediaKeysSent().isEmpty());
	}

	@Test
	public void offModeLeavesPressesAlone() {
		store(Pref.UI_MODE, 0);
		startService();

		clicks(1);

		assertTrue(mediaKeysSent().isEmpty());
	}

	@Test
	public void easyModeKeepsItsDefaultsWhateverIsStored() {
		store(Pref.OPTION_PP_1, Option.VOL_UP.getId());
		// Presses plus the wait take 410 ms, under the stored 800 ms. The click is only resolved
		// in time if Easy uses its own delay.
		store(Pref.DOUBLECLICK_DELAY, 800);
		startService();

		clicks(1);

		assertEquals(PLAY_PAUSE, mediaKeysSent());
	}

	@Test
	public void launchAppsKeepOneEntryPerPressAndAMissingAppIsReported() {
		store(Pref.UI_MODE, 2);
		AppManager apps = new AppManager();
		apps.saveLaunchApps(app, Pref.OPTION_PP_1, "a.first");
		apps.saveLaunchApps(app, Pref.OPTION_PP_3, "a.second");
		// The third call replaces the package stored for OPTION_PP_1, so each pref keeps one
		// entry.
		apps.saveLaunchApps(app, Pref.OPTION_PP_1, "a.missing");
		assertEquals("OptionPlayPause1:a.missing,OptionPlayPause3:a.second", prefs().getPrefString(Pref.LAUNCH_APPS));
		assertEquals("a.second", apps.getPackageName(app, Pref.OPTION_PP_3));
		startService();

		clicks(1);

		// a.missing is not installed, so no activity starts and a toast reports it instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
	}

	private void launchPlayerOnClick() {
		store(Pref.UI_MODE, 2);
		store(Pref.UNLOCK_SCREEN, true);
		installPlayer();
		// Defined here: UNLOCK_SCREEN is on, PLAYER is installed and one click should launch it.
		// Two tests share this setup.
		new AppManager().saveLaunchApps(app, Pref.OPTION_PP_1, PLAYER);
		startService();
		clicks(1);
	}

	@Test
	public void advancedClickLaunchesTheChosenAppWakingAndUnlocking() {
		launchPlayerOnClick();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PLAYER + ".Main", started.getComponent().getClassName());
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
		// The click leaves a wake lock taken and the service holding a keyguard lock in its lock
		// field.
		assertNotNull(MainService.getInstance().lock);
		assertTrue(mediaKeysSent().isEmpty());
	}

	@Test
	public void screenOffGivesBackTheKeyguardLock() {
		launchPlayerOnClick();
		android.app.KeyguardManager.KeyguardLock lock = MainService.getInstance().lock;
		assertFalse(shadowOf(lock).isEnabled());

		// Screen off arrives unordered, as the platform sends it, re-enables the keyguard and
		// clears the lock field.
		deliver(new Intent(Intent.ACTION_SCREEN_OFF), false);

		assertTrue(shadowOf(lock).isEnabled());
		assertNull(MainService.getInstance().lock);
	}

	@Test
	public void advancedMediaKeyGoesToTheTargetApp() {
		store(Pref.UI_MODE, 2);
		// TARGET_APP holds package:receiver, and the first recorded broadcast is addressed to that
		// component.
		store(Pref.TARGET_APP, PLAYER + ":" + PLAYER_RECEIVER);
		installPlayer();
		startService();

		clicks(1);

		assertEquals(PLAYER_RECEIVER, sent.get(0).getComponent().getClassName());
		assertEquals(PLAY_PAUSE, mediaKeysSent());
	}

	@Test
	public void advancedVolumeRiseStartsAtTheSetPercentage() {
		store(Pref.UI_MODE, 2);
		store(Pref.OPTION_PP_2, Option.VOL_RISE.getId());
		store(Pref.OPTION_PP_6, Option.NONE.getId());
		store(Pref.OPTION_PP_7, Option.PLAY_PAUSE.getId());
		store(Pref.VOL_MIN, 40);
		startService();

		holdForTwoSteps();
		// A double hold with no action of its own rises as the hold does, for as long as it is held.
		press(50);
		holdForTwoSteps();
	}

	/** Holds the button for two hold delays: the volume starts at 40% of 15, then rises a step. */
	private void holdForTwoSteps() {
		button(KeyEvent.ACTION_DOWN);
		idleFor(500);
		// Integer arithmetic: 40 * 15 / 100 is 6 on the first step, then 7.
		assertEquals(40 * 15 / 100, volume());
		idleFor(500);
		assertEquals(40 * 15 / 100 + 1, volume());
		button(KeyEvent.ACTION_UP);
	}

	@Test
	public void feedbackBeepsAndTheFailureBeepAtMaximumVolume() {
		List<DataSource> played = new ArrayList<>();
		// The provider records every data source handed to a MediaPlayer. Returning an empty
		// MediaInfo lets playback go ahead.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo();
		});
		DataSource beep = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.beep_s);
		DataSource failure = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.altbeep_s);
		store(Pref.UI_MODE, 2);
		store(Pref.FEEDBACK_TRACKS, true);
		store(Pref.FEEDBACK_VOL, true);
		startService();

		clicks(1);
		assertEquals(Arrays.asList(beep), played);
		// At 15 a hold cannot step up, so the failure beep plays and the volume stays at 15.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		button(KeyEvent.ACTION_DOWN);
		idleFor(500);
		button(KeyEvent.ACTION_UP);
		assertEquals(Arrays.asList(beep, failure), played);
		assertEquals(15, volume());
	}

	@Test
	public void debugShowsAToastForEachPress() {
		store(Pref.DEBUG, true);
		startService();

		button(KeyEvent.ACTION_DOWN);
		assertEquals("Play/pause button down", ShadowToast.getTextOfLatestToast());
		button(KeyEvent.ACTION_UP);
		assertEquals("Play/pause button up", ShadowToast.getTextOfLatestToast());
	}

	private void phoneState(String state) {
		// Phone-state broadcasts are delivered unordered.
		deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state), false);
	}

	@Test
	public void ringingClickAnswersWithTheHookKeyAndAFailedDeclineFallsThrough() {
		MainService service = startService();

		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(service.isRinging);
		assertFalse(service.isIdle);
		clicks(1);
		assertEquals(HOOK, takeMediaKeys());
		// Declining cannot end the call here, so the double click does its own action.
		clicks(2);
		assertEquals(keys(KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeysSent());
	}

	@Test
	public void inCallEndAndMuteFallBackToTheHookKey() {
		MainService service = startService();

		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(service.isCalling);
		clicks(1);
		assertEquals(HOOK, takeMediaKeys());
		// While off hook, both the click (end) and the double click (mute) send the hook key.
		clicks(2);
		assertEquals(HOOK, takeMediaKeys());

		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(service.isIdle);
		// Back in idle, a click is play/pause again.
		clicks(1);
		assertEquals(PLAY_PAUSE, mediaKeysSent());
	}

	private void plug(int state) {
		// state 1 means plugged and 0 unplugged. microphone 1 makes the service set hasMic.
		deliver(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1), false);
	}

	@Test
	public void plugAndUnplugSaveTheVolumeOfTheStateLeft() {
		MainService service = startService();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);

		plug(1);
		// Plugging saves the volume of the unplugged state, 9. Unplugging then saves 4 under
		// VOL_PLUGGED and leaves 9 as it was.
		assertEquals(9, prefs().getPrefInt(Pref.VOL_UNPLUGGED));
		assertTrue(service.hasMic);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		plug(0);

		assertEquals(4, prefs().getPrefInt(Pref.VOL_PLUGGED));
		assertEquals(9, prefs().getPrefInt(Pref.VOL_UNPLUGGED));
	}

	@Test
	public void pluggingRunsTheRedialFixAndTurningItOffRemovesTheRow() {
		store(Pref.UI_MODE, 2);
		store(Pref.HTC_REDIAL_FIX, true);
		startService();
		ShadowContentResolver calls = shadowOf(app.getContentResolver());

		plug(1);

		ShadowContentResolver.InsertStatement row = calls.getInsertStatements().get(0);
		assertEquals(CallLog.Calls.CONTENT_URI, row.getUri());
		assertEquals("-1", row.getContentValues().getAsString(CallLog.Calls.NUMBER));
		assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) row.getContentValues().getAsInteger(CallLog.Calls.TYPE));
		// setPrefBoolean, unlike store, has side effects. Turning the fix off issues a delete and
		// no new insert.
		prefs().setPrefBoolean(Pref.HTC_REDIAL_FIX, false);
		assertEquals(1, calls.getInsertStatements().size());
		// The removal, run on a call log that also holds a real call from an unknown number, keeps that call.
		ShadowContentResolver.DeleteStatement removal = calls.getDeleteStatements().get(calls.getDeleteStatements().size() - 1);
		SQLiteDatabase log = SQLiteDatabase.create(null);
		log.execSQL("CREATE TABLE calls (" + CallLog.Calls.NUMBER + " TEXT, " + CallLog.Calls.DATE + " INTEGER)");
		log.execSQL("INSERT INTO calls VALUES (?, ?)", new Object[] {row.getContentValues().get(CallLog.Calls.NUMBER), row.getContentValues().get(CallLog.Calls.DATE)});
		log.execSQL("INSERT INTO calls VALUES ('-1', 1700000000000)");
		log.delete("calls", removal.getWhere(), removal.getSelectionArgs());
		assertEquals(1, DatabaseUtils.queryNumEntries(log, "calls", CallLog.Calls.DATE + " = 1700000000000"));
		assertEquals(1, DatabaseUtils.queryNumEntries(log, "calls"));
	}
}
