/*
 * Tests of the four Advanced category screens and of TestingAct. Each test opens its screen
 * through openFromAdvanced with a category id: 1 options, 2 general, 3 delay, 4 extras. It taps
 * rows, picks dialog items or turns the delay knob, then checks stored prefs and row texts. Rows
 * are found among the list's laid-out children, so the tall display set by @Config leaves room for
 * every row.
 */
package se.torreto.headsetcontrol;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;
import se.torreto.headsetcontrol.settings.DelaySettings;
import se.torreto.headsetcontrol.settings.ExtrasSettings;
import se.torreto.headsetcontrol.settings.GeneralSettings;
import se.torreto.headsetcontrol.settings.OptionsSettings;
import se.torreto.headsetcontrol.settings.TestingAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Advanced screens, each opened from its category on the launcher screen. */
@Config(qualifiers = "w360dp-h1200dp")
public class ScreensTest extends AppTestBase {

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}

	/** Lets the list lay out its rows again after the adapter changed. */
	private View row(ListView list, int position) {
		idleFor(100);
		return list.getChildAt(position);
	}

	@Test
	public void buttonActionRowSetsTheActionAndLaunchAppPicksAnApp() throws Exception {
		installPlayer();
		ListView list = ((OptionsSettings) openFromAdvanced(1)).getListView();
		assertEquals("CLICK", text(list.getChildAt(1), R.id.listtext));

		click(list, 1);
		// Item 2 sets NEXT_TRACK. Item 6 sets launch-app, which first shows a progress dialog and
		// then a list of apps once the listing ends off the main thread.
		choose(dialog(), 2);
		assertEquals(Option.NEXT_TRACK.getId(), prefs().getPrefInt(Pref.OPTION_PP_1));
		assertEquals(app.getString(R.string.option_next_track), text(row(list, 1), R.id.listextra));

		click(list, 1);
		choose(dialog(), 6);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		waitFor(() -> !(dialog() instanceof ProgressDialog));
		AlertDialog apps = dialog();
		assertEquals("Example Player", apps.getListView().getAdapter().getItem(0));
		choose(apps, 0);
		assertEquals(Option.LAUNCH_APP.getId(), prefs().getPrefInt(Pref.OPTION_PP_1));
		// The launch entry is stored as pref key, colon, package.
		assertEquals("OptionPlayPause1:" + PLAYER, prefs().getPrefString(Pref.LAUNCH_APPS));
		assertEquals("Launch: Example Player", text(row(list, 1), R.id.listextra));
	}

	@Test
	public void buttonActionRightHalfSetsCallActionsInPairs() throws Exception {
		ListView list = ((OptionsSettings) openFromAdvanced(1)).getListView();
		// The double click row holds decline and mute by default.
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() * 0.75f, list.getChildAt(2).getTop() + 5);
		click(list, 2);

		AlertDialog calls = dialog();
		choose(calls, 0);
		tap(calls, DialogInterface.BUTTON_POSITIVE);

		// Choosing item 0 moves answer and mute to the double click (OPTION_PP_3), and end and
		// decline to the click (OPTION_PP_1), always in pairs.
		assertEquals("OPTION_PP_3", prefs().getPrefString(Pref.ACTION_ANSWER_CALL));
		assertEquals("OPTION_PP_1", prefs().getPrefString(Pref.ACTION_DECLINE_CALL));
		assertEquals("OPTION_PP_3", prefs().getPrefString(Pref.ACTION_MUTE_CALL));
		assertEquals("OPTION_PP_1", prefs().getPrefString(Pref.ACTION_END_CALL));
		assertEquals("End call/Decline call", text(row(list, 1), R.id.listphone));
		assertEquals("Answer call/Mute call", text(row(list, 2), R.id.listphone));
	}

	@Test
	public void generalCheckboxesToggleTheirSettings() throws Exception {
		// UNLOCK_SCREEN starts on, so row 10's box shows checked until wake screen (row 9) is
		// turned off. Then it is unchecked and disabled.
		store(Pref.UNLOCK_SCREEN, true);
		ListView list = ((GeneralSettings) openFromAdvanced(2)).getListView();

		click(list, 1);
		assertTrue(prefs().getPrefBoolean(Pref.FEEDBACK_TRACKS));
		assertTrue(((CheckBox) row(list, 10).findViewById(R.id.checkbox)).isChecked());
		click(list, 9);
		assertFalse(prefs().getPrefBoolean(Pref.WAKE_SCREEN));
		CheckBox unlock = (CheckBox) row(list, 10).findViewById(R.id.checkbox);
		assertFalse(unlock.isChecked());
		assertFalse(unlock.isEnabled());
		assertFalse(list.getAdapter().isEnabled(10));
		// Row 11 turns on the service's foreground notification, and row 12 the redial fix, which
		// writes its "-1" call row.
		click(list, 11);
		assertNotNull(shadowOf(MainService.getInstance()).getLastForegroundNotification());
		click(list, 12);
		assertTrue(prefs().getPrefBoolean(Pref.HTC_REDIAL_FIX));
		assertEquals("-1", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(CallLog.Calls.NUMBER));
	}

	@Test
	public void generalSliderAndTargetApp() throws Exception {
		installPlayer();
		ListView list = ((GeneralSettings) openFromAdvanced(2)).getListView();

		View rise = list.getChildAt(6);
		((SeekBar) rise.findViewById(R.id.seekbardialog_slider)).setProgress(12);
		// Slider progress 12 is stored as 60, five percent for each step.
		assertEquals(60, prefs().getPrefInt(Pref.VOL_MIN));
		assertEquals(app.getString(R.string.rise_start_extra) + ": 60%", text(rise, R.id.listextra));

		View target = list.getChildAt(8);
		click(list, 8);
		AlertDialog apps = dialog();
		// The app list has two entries, with the player second.
		assertEquals(2, apps.getListView().getAdapter().getCount());
		choose(apps, 1);
		assertEquals(PLAYER + ":" + PLAYER_RECEIVER, prefs().getPrefString(Pref.TARGET_APP));
		assertEquals(app.getString(R.string.targeted) + ": Example Player", text(target, R.id.listextra));
	}

	@Test
	public void delayKnobToggleAndLight() throws Exception {
		DelaySettings screen = (DelaySettings) openFromAdvanced(3);
		ListView list = screen.getListView();
		TextView shown = screen.findViewById(R.id.currentms);
		assertEquals("250MS", shown.getText());

		View knob = screen.findViewById(R.id.rotator);
		// A quarter turn clockwise from the top.
		touchWheel(list, knob, MotionEvent.ACTION_DOWN, 0, -1);
		touchWheel(list, knob, MotionEvent.ACTION_MOVE, 1, 0);
		// A quarter turn clockwise from the top moves the shown delay from 250 ms to 484 ms.
		assertEquals("484MS", shown.getText());
		touchWheel(list, knob, MotionEvent.ACTION_UP, 1, 0);
		assertEquals(484, prefs().getPrefInt(Pref.DOUBLECLICK_DELAY));
		// Toggling to click-and-hold and straight back turns the knob there and back, so a tap on it keeps 484 ms.
		screen.findViewById(R.id.toggle_right).performClick();
		screen.findViewById(R.id.toggle_left).performClick();
		// Real time passes here, not looper time, so the screen's work on its own thread can end
		// before the tap.
		Thread.sleep(300);
		touchWheel(list, knob, MotionEvent.ACTION_DOWN, 0, -1);
		touchWheel(list, knob, MotionEvent.ACTION_UP, 0, -1);
		assertEquals(484, prefs().getPrefInt(Pref.DOUBLECLICK_DELAY));
		// Two more quarter turns pass the end of the scale, which holds at 800 ms.
		touchWheel(list, knob, MotionEvent.ACTION_DOWN, 1, 0);
		touchWheel(list, knob, MotionEvent.ACTION_MOVE, 0, 1);
		touchWheel(list, knob, MotionEvent.ACTION_MOVE, -1, 0);
		// The further turn would go past the scale, and the value holds at its end.
		assertEquals("800MS", shown.getText());

		screen.findViewById(R.id.toggle_right).performClick();
		assertEquals("500MS", shown.getText());
		assertEquals(app.getString(R.string.expl_clickandhold), ((TextView) screen.findViewById(R.id.toggle_explanation)).getText());
		SeekBar toggle = screen.findViewById(R.id.delay_toggle);
		toggle.setProgress(10);
		// Progress 10 followed by a release on the toggle switches back to multiclick and its 484
		// ms.
		touch(toggle, MotionEvent.ACTION_UP, 0, 0);
		assertEquals("484MS", shown.getText());
		assertEquals(app.getString(R.string.expl_multiclick), ((TextView) screen.findViewById(R.id.toggle_explanation)).getText());

		ImageView light = screen.findViewById(R.id.blinker);
		waitFor(() -> shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.blink_on);
		waitFor(() -> shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.blink_off);
	}

	@Test
	public void extrasOpensTestingWhichListsPressesAndActions() throws Exception {
		ExtrasSettings extras = (ExtrasSettings) openFromAdvanced(4);
		assertEquals(app.getString(R.string.testing_act_extra), text(extras.getListView().getChildAt(1), R.id.listextra));
		click(extras.getListView(), 1);
		Intent next = shadowOf(extras).getNextStartedActivity();
		assertEquals(TestingAct.class.getName(), next.getComponent().getClassName());
		ListView list = launch(TestingAct.class, next).getListView();

		click(list, 1);
		assertEquals(app.getString(R.string.no_conflicts), message(dialog()));
		long down = button(KeyEvent.ACTION_DOWN);
		idleFor(50);
		long up = button(KeyEvent.ACTION_UP);
		idleFor(300);

		// The header comes first, then the down row, the up row and the recognised click.
		assertEquals(4, list.getCount());
		assertEquals("Button down", list.getItemAtPosition(1));
		assertEquals("Button up", list.getItemAtPosition(2));
		assertEquals(app.getString(R.string.click), list.getItemAtPosition(3));
		// The up row shows the time since the down, taken from the times button returned.
		assertEquals("+" + (up - down) + "ms", text(row(list, 2), R.id.listextra));
	}
}
