/*
 * A Robolectric base for the app's tests. Before each test it clears the app's static singletons,
 * and after each test it closes every screen opened through launch, then waits out the app's
 * timers. Tests drive the app as the platform would: startService builds the service, deliver and
 * button hand broadcasts straight to a new RemoteControlReceiver, and launch and click open
 * screens. What the app broadcasts passes through SendingContext, which fills sent and moves
 * lastSent. mediaKeysSent and the after-test wait both read that shared state.
 */
package se.torreto.headsetcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.torreto.headsetcontrol.enums.Pref;
import se.torreto.headsetcontrol.settings.MainSettings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh app per test, the platform's part (starting the service,
 * delivering broadcasts, installing another app) and reading what the app sent out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * PLAYER is the package that installPlayer installs. PLAYER_RECEIVER is its media-button
	 * receiver, and tests also put it in TARGET_APP values of the form package:receiver.
	 */
	protected static final String PLAYER = "org.example.player";
	protected static final String PLAYER_RECEIVER = PLAYER + ".ButtonReceiver";

	protected Application app;
	/** The context the platform hands the receiver; it keeps a copy of each broadcast the app sends. */
	protected SendingContext context;
	/** Copies of the broadcasts that the app sent, taken as they were sent (the app reuses one intent). */
	protected final List<Intent> sent = new ArrayList<>();
	/**
	 * This is wall-clock time, not looper time. It stays 0 when nothing was sent, which makes the
	 * wait after the test zero.
	 */
	private long lastSent;
	/**
	 * Every controller built by launch is kept here, so the after-test method can pause, stop and
	 * destroy it.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/**
	 * getApplicationContext returns this wrapper rather than the real application, so code that
	 * switches to the application context still sends through the recording override.
	 */
	protected class SendingContext extends ContextWrapper {
		SendingContext() {
			super(app);
		}

		@Override
		public Context getApplicationContext() {
			return this;
		}

		/**
		 * Only this two-argument overload records. Broadcasts sent by other send methods neither
		 * appear in sent nor move lastSent.
		 */
		@Override
		public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
			sent.add(new Intent(intent));
			lastSent = System.currentTimeMillis();
			// The broadcast still goes on to Robolectric after the copy, so the rest of the app
			// sees it as usual.
			super.sendOrderedBroadcast(intent, receiverPermission);
		}
	}

	/**
	 * Reflection needs a private static field named exactly instance in both classes; otherwise
	 * getDeclaredField throws. In set(null, null), the first null stands for the missing object of
	 * a static field.
	 */
	@Before
	public void freshApp() throws Exception {
		// The app keeps its settings and service in statics; each test starts as after a new install.
		for (Class<?> c : new Class<?>[] {PrefManager.class, MainService.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		// This must follow the assignment of app, because the SendingContext constructor wraps
		// app.
		context = new SendingContext();
	}

	/**
	 * After each media key the app re-registers its receiver from a timer thread for 400 ms, which
	 * reaches PrefManager; that ends before the next test resets the app. Screens are closed, which
	 * ends their own threads.
	 */
	@After
	public void letTheAppsTimersEnd() throws InterruptedException {
		// Screens are closed before the sleep, so their threads end while the timers run out.
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		// Example: lastSent 1000 and now 1200 give a sleep of 300 ms, which puts the wake 500 ms
		// after the last send and past the 400 ms re-registration window.
		Thread.sleep(Math.max(0, lastSent + 500 - System.currentTimeMillis()));
	}

	protected PrefManager prefs() {
		return PrefManager.getInstance(app);
	}

	/** Stores a setting as the app does, without the side effects of setPrefInt. */
	protected void store(Pref pref, Object value) {
		android.content.SharedPreferences.Editor e = app.getSharedPreferences("Settings", 0).edit();
		// Any value that is neither Boolean nor Integer is cast to String, so a Long, for example,
		// throws ClassCastException.
		if (value instanceof Boolean) e.putBoolean(pref.getKey(), (Boolean) value);
		else if (value instanceof Integer) e.putInt(pref.getKey(), (Integer) value);
		else e.putString(pref.getKey(), (String) value);
		// commit writes synchronously, so the value is in place before the app is started or reads
		// it.
		e.commit();
	}

	/**
	 * Creates and starts the service as the platform does after startService. The app's own
	 * receivers are then taken off Robolectric's list: the app sends each media key as two ordered
	 * broadcasts back to back, and Robolectric 4.18.1 finishes one pending result twice when both
	 * reach the same receiver. The tests hand broadcasts to the receiver themselves (deliver).
	 */
	protected MainService startService() {
		// The arguments of startCommand are flags 0 and start id 1. idle then runs what onCreate
		// and onStartCommand posted, so the receivers are registered before the loop looks for
		// them.
		MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
		idle();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof RemoteControlReceiver)
				app.unregisterReceiver(w.broadcastReceiver);
		return service;
	}

	/** Hands a broadcast to a new RemoteControlReceiver, as the platform delivers one. */
	protected void deliver(Intent in, boolean ordered) {
		RemoteControlReceiver receiver = new RemoteControlReceiver();
		// The arguments are result code 0, no data or extras, type 0, the ordered flag, not
		// sticky, no token, user 0 and flags 0. With a pending result attached, the receiver's
		// result and abort calls have something to act on, and isOrderedBroadcast reports ordered.
		receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, ordered, false, null, 0, 0));
		// The receiver gets SendingContext, so anything it sends is recorded in sent.
		receiver.onReceive(context, in);
		idle();
	}

	protected void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// obtain takes down time, event time, action, x, y and meta state. The coordinates are
		// relative to the view the event is dispatched to.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	/** Touches the list a quarter of the wheel's width from its centre, in the direction (dx, dy); -1 dy is up. */
	protected void touchWheel(ListView list, View wheel, int action, int dx, int dy) {
		// Example: wheel at (40, 300) in the window, list at (0, 100), wheel 200 by 200. Then r is
		// 50, the centre in list coordinates is (140, 300), and dx 0 with dy -1 touches (140,
		// 250).
		int[] at = new int[2], listAt = new int[2];
		wheel.getLocationInWindow(at);
		list.getLocationInWindow(listAt);
		float r = wheel.getWidth() / 4f;
		touch(list, action, at[0] - listAt[0] + wheel.getWidth() / 2f + dx * r, at[1] - listAt[1] + wheel.getHeight() / 2f + dy * r);
	}

	protected void idle() {
		// idle runs only what is due now; the paused looper clock does not move. idleFor advances
		// that clock by ms and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for work the app does on its own threads, running the main looper meanwhile. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The loop gives 500 rounds of 10 ms, about five seconds of real time, before the
		// assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** The headset button as the platform delivers it: an ordered media-button broadcast to the receiver. */
	protected long button(int action) {
		Intent in = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// Down time and event time are both now, measured on Robolectric's looper clock. Callers
		// get the value back to measure how long a press lasted.
		long now = SystemClock.uptimeMillis();
		in.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, KeyEvent.KEYCODE_HEADSETHOOK, 0));
		deliver(in, true);
		return now;
	}

	/** Presses the button for holdMs, then lets the click window pass. */
	protected void press(long holdMs) {
		button(KeyEvent.ACTION_DOWN);
		idleFor(holdMs);
		button(KeyEvent.ACTION_UP);
		idleFor(60);
	}

	/** The key codes of the media keys that the app sent out, down and up events in order. */
	protected List<String> mediaKeysSent() {
		List<String> keys = new ArrayList<>();
		for (Intent in : sent)
			if (Intent.ACTION_MEDIA_BUTTON.equals(in.getAction()) && in.getBooleanExtra("ignr", false)) {
				KeyEvent e = in.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				keys.add(e.getKeyCode() + (e.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
			}
		return keys;
	}

	/** Installs another app with a launcher activity and a media-button receiver at the highest priority. */
	protected void installPlayer() {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = PLAYER;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PLAYER;
		// A label in styled text, as an app's label resource may give it.
		SpannableString label = new SpannableString("Example Player");
		// The span bolds the first seven characters, which makes the label a Spanned and not a
		// String. Code that compares it must go through toString.
		label.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, 0);
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		ComponentName main = new ComponentName(PLAYER, PLAYER + ".Main");
		ComponentName receiver = new ComponentName(PLAYER, PLAYER_RECEIVER);
		pm.addActivityIfNotPresent(main);
		pm.addReceiverIfNotPresent(receiver);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		IntentFilter buttons = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// The highest priority lets this receiver outrank the app's own for media buttons, which
		// the app's conflict check reports.
		buttons.setPriority(Integer.MAX_VALUE);
		pm.addIntentFilterForReceiver(receiver, buttons);
	}

	protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
		// setup runs the activity through create, start, resume and becoming visible; idle then
		// runs what those posted.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * Opens MainSettings in Advanced mode, starts the service it asked for and taps the category
	 * with this id, as a user would; returns the screen that opens.
	 */
	protected Activity openFromAdvanced(long id) throws Exception {
		// UI_MODE 2 is Advanced (0 is Off and 1 is Easy), so the list shows the categories whose
		// ids ScreensTest uses: 1 to 4.
		store(Pref.UI_MODE, 2);
		MainSettings main = launch(MainSettings.class, null);
		ListView list = main.getListView();
		// The last row with a matching id wins. If no row matches, position stays -1.
		int position = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == id) position = i;
		// Launching only records the request to start the service. It is built here, before the
		// tap, so the category screen finds a running service.
		startService();
		click(list, position);
		// The tap only records the intent. Opening the screen through launch adds it to screens,
		// so it gets closed after the test.
		Intent next = shadowOf(main).getNextStartedActivity();
		return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	/** Taps the row at this list position (headers included), as the list itself reports a tap. */
	protected void click(ListView list, int position) {
		// getChildAt counts only laid-out children, so the first visible position is subtracted. A
		// row scrolled off screen comes back null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a dialog's button; the dialog hands the tap on through the main looper. */
	protected void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Picks an item of a list dialog. */
	protected void choose(AlertDialog dialog, int item) {
		shadowOf(dialog).clickOnItem(item);
		idle();
	}

	protected CharSequence message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage();
	}
}
