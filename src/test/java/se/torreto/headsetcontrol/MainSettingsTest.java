/*
 * Tests of the launcher screen, MainSettings. Each test launches it and acts through its wheel,
 * its options menu or its dialogs, then checks stored prefs, toasts, dialogs and started services.
 * The options menu is picked by index: 0 conflict check, 1 debug, 2 export, 3 import, 4 restore.
 * Export and import share one folder under external storage, and the import test writes its file
 * there directly.
 */
package se.torreto.headsetcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import se.torreto.headsetcontrol.enums.Pref;
import se.torreto.headsetcontrol.settings.MainSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen, its options menu, the service start and boot. */
public class MainSettingsTest extends AppTestBase {

	private File exportDir() {
		return new File(Environment.getExternalStorageDirectory(), "Headset Droid");
	}

	@Test
	public void launchShowsTitleWheelListAndFooterAndStartsTheService() {
		MainSettings main = launch(MainSettings.class, null);

		assertNotNull(main.findViewById(R.id.titlebar));
		ListView list = main.getListView();
		// List positions count this header, so position 1 is the mode's separator row.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		assertNotNull(main.findViewById(R.id.rotator));
		// Easy is the default: its separator and the table of seven rows.
		assertEquals("Easy", list.getItemAtPosition(1));
		assertNotNull(main.findViewById(R.id.row7_val));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		// Once the platform creates that service, one receiver listens for the headset, the service's own.
		Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		// Only receivers whose filter includes headset plug are counted. Exactly one shows that
		// launching adds no second registration.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG)).count());
		// Nothing conflicts, so the check on start stays silent.
		assertNull(dialog());
	}

	@Test
	public void firstStartListsAConflictingApp() {
		installPlayer();

		launch(MainSettings.class, null);

		String message = message(dialog()).toString();
		assertTrue(message, message.startsWith(app.getString(R.string.this_app)));
		assertTrue(message, message.contains("\nExample Player\n"));
	}

	@Test
	public void wheelButtonsSwitchModeListAndReceiver() throws Exception {
		MainSettings main = launch(MainSettings.class, null);
		MainService service = MainService.getInstance();
		ListView list = main.getListView();

		main.findViewById(R.id.wheelbuttonOff).performClick();
		// The pref changes only after the app's own thread runs, so the test polls instead of
		// checking at once.
		waitFor(() -> prefs().getPrefInt(Pref.UI_MODE) == 0);
		assertEquals("Off", list.getItemAtPosition(1));
		assertEquals(app.getString(R.string.off_text), list.getItemAtPosition(2));
		// The service has no timerTask in Off mode but has one in Advanced.
		assertNull(service.timerTask);

		main.findViewById(R.id.wheelbuttonAdvanced).performClick();
		waitFor(() -> prefs().getPrefInt(Pref.UI_MODE) == 2);
		assertEquals("Advanced", list.getItemAtPosition(1));
		assertEquals(7, list.getCount()); // header, separator, four categories, footer
		assertNotNull(service.timerTask);

		main.findViewById(R.id.wheelbuttonEasy).performClick();
		waitFor(() -> prefs().getPrefInt(Pref.UI_MODE) == 1);
		assertEquals("Easy", list.getItemAtPosition(1));

		// Dragging the wheel a quarter turn anticlockwise from Easy lets go near Advanced, where it snaps.
		View wheel = main.findViewById(R.id.rotator);
		// The drag goes down at the top of the wheel (dy -1), then moves and lets go at its left
		// side (dx -1): a quarter turn anticlockwise.
		touchWheel(list, wheel, MotionEvent.ACTION_DOWN, 0, -1);
		touchWheel(list, wheel, MotionEvent.ACTION_MOVE, -1, 0);
		touchWheel(list, wheel, MotionEvent.ACTION_UP, -1, 0);
		waitFor(() -> prefs().getPrefInt(Pref.UI_MODE) == 2);
		assertEquals("Advanced", list.getItemAtPosition(1));

		// Two quick taps: the wheel and the mode end on the one tapped last.
		main.findViewById(R.id.wheelbuttonOff).performClick();
		main.findViewById(R.id.wheelbuttonEasy).performClick();
		waitFor(() -> prefs().getPrefInt(Pref.UI_MODE) == 1);
		float[] matrix = new float[9];
		((ImageView) wheel).getImageMatrix().getValues(matrix);
		// For an image rotated by θ, MSCALE_X is cos θ and MSKEW_Y is sin θ, so atan2 gives θ. The
		// assertion needs the wheel at 0°, Easy's position, within half a degree.
		assertEquals(0, Math.toDegrees(Math.atan2(matrix[Matrix.MSKEW_Y], matrix[Matrix.MSCALE_X])), 0.5);
	}

	@Test
	public void menuConflictCheckAndItsToggle() {
		MainSettings main = launch(MainSettings.class, null);
		main.findViewById(R.id.titlebar).performClick();
		shadowOf(main).clickMenuItem(0);

		AlertDialog check = dialog();
		assertEquals(app.getString(R.string.no_conflicts), message(check));
		// The positive button of the no-conflicts dialog turns off CHECK_CONFLICTS, the check made
		// on start.
		tap(check, DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs().getPrefBoolean(Pref.CHECK_CONFLICTS));
	}

	@Test
	public void menuDebugToggle() {
		MainSettings main = launch(MainSettings.class, null);

		shadowOf(main).clickMenuItem(1);
		assertTrue(prefs().getPrefBoolean(Pref.DEBUG));
		assertEquals(app.getString(R.string.debug_on), ShadowToast.getTextOfLatestToast());
		// Picking the same item a second time switches DEBUG back off.
		shadowOf(main).clickMenuItem(1);
		assertFalse(prefs().getPrefBoolean(Pref.DEBUG));
	}

	private void exportAs(String name) {
		// Each call works on the dialog shown last, so the refused names and the good one all go
		// through that one dialog.
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void menuExportRefusesBadNamesAndWritesOneLinePerSetting() throws Exception {
		MainSettings main = launch(MainSettings.class, null);
		shadowOf(main).clickMenuItem(2);

		exportAs("");
		assertEquals(app.getString(R.string.name_is_empty), ShadowToast.getTextOfLatestToast());
		exportAs("a:b");
		assertEquals(app.getString(R.string.invalid_chars), ShadowToast.getTextOfLatestToast());
		// A name containing a colon is refused before anything is written.
		assertFalse(new File(exportDir(), "a:b").exists());
		exportAs("mine");

		assertEquals(app.getString(R.string.exported), ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(new File(exportDir(), "mine").toPath(), StandardCharsets.UTF_8);
		// The file should hold one key:value line per Pref whose getExport is true. Booleans are
		// written as 0 or 1, as in "Debug:0", and UI_MODE is not among them.
		long exported = java.util.Arrays.stream(Pref.values()).filter(Pref::getExport).count();
		assertEquals(exported, lines.size());
		assertTrue(lines.contains("Delay:500"));
		assertTrue(lines.contains("Debug:0"));
		assertTrue(lines.contains("ActionDeclineCall:OPTION_PP_3"));
		assertFalse(lines.contains("UiMode:1"));
	}

	@Test
	public void menuImportReadsAFileBackAndRestoreResetsIt() throws Exception {
		store(Pref.UI_MODE, 2);
		exportDir().mkdirs();
		// UiMode:0 is in the file, yet UI_MODE stays 2 after import, so that key is skipped.
		// TargetApp keeps "a.b:a.b.C" whole, so the first colon alone splits key from value.
		Files.write(new File(exportDir(), "saved").toPath(), "Delay:700\nDebug:1\nTargetApp:a.b:a.b.C\nUiMode:0".getBytes(StandardCharsets.UTF_8));
		MainSettings main = launch(MainSettings.class, null);

		shadowOf(main).clickMenuItem(3);
		// A positive tap with nothing chosen gives a toast. Item 0 is then the only file, "saved".
		tap(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.no_file_selected), ShadowToast.getTextOfLatestToast());
		choose(dialog(), 0);
		tap(dialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals(700, prefs().getPrefInt(Pref.DELAY));
		assertTrue(prefs().getPrefBoolean(Pref.DEBUG));
		assertEquals("a.b:a.b.C", prefs().getPrefString(Pref.TARGET_APP));
		assertEquals(2, prefs().getPrefInt(Pref.UI_MODE));
		// A successful import also finishes the launcher screen.
		assertTrue(main.isFinishing());

		shadowOf(main).clickMenuItem(4);
		AlertDialog restore = dialog();
		tap(restore, DialogInterface.BUTTON_POSITIVE);
		assertEquals(500, prefs().getPrefInt(Pref.DELAY));
		assertFalse(prefs().getPrefBoolean(Pref.DEBUG));
		assertEquals("", prefs().getPrefString(Pref.TARGET_APP));

		// Restoring asks and resets also when nothing is exported.
		assertTrue(new File(exportDir(), "saved").delete());
		store(Pref.DEBUG, true);
		shadowOf(main).clickMenuItem(4);
		// A fresh confirmation dialog appears each time restore is picked.
		assertNotSame(restore, dialog());
		tap(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs().getPrefBoolean(Pref.DEBUG));
	}

	@Test
	public void serviceStartRegistersTheReceiverAndShowsTheNotification() {
		store(Pref.UI_MODE, 2);
		store(Pref.NOTIFICATION, true);

		// The service is built directly rather than through startService, so its
		// RemoteControlReceiver registration is still there to inspect.
		MainService service = org.robolectric.Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();

		assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof RemoteControlReceiver
				&& w.intentFilter.hasAction(Intent.ACTION_MEDIA_BUTTON) && w.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG)));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void bootCompletedStartsTheService() {
		// app.sendBroadcast reaches the receivers in Robolectric's registry; idle delivers it, and
		// the start request is recorded.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
