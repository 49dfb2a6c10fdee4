/*
 * Builds a settings list of separators, checkbox rows and one dialog row from stored preferences,
 * then handles taps on it. Each preference row is keyed by its Pref ordinal, which the click
 * listener maps back to a Pref to choose what to do. A checkbox tap flips the stored boolean and
 * mirrors it into the adapter's extra array and the visible checkbox. The wake-screen row also
 * enables or disables the unlock row that follows it. The target-app row opens a single-choice
 * dialog, and tempListPos and tempExtra carry the tapped row into that dialog's callback.
 */
package se.torreto.headsetcontrol.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Pref;

public class GeneralSettings extends SettingsBase {

	TextView volMinCurrent, delayCurrent;
	View volMinView, delayView, earprotView, doubleclickDelayView;
	SeekBar volMinSeekBar, delaySeekBar, earprotSeekBar, doubleclickDelaySeekBar;
	TextView earprotCurrent, doubleclickDelayCurrent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFooter(true);
		setListAdapter(adapter);
		fixTitle();

		adapter.addItem(getString(R.string.audio_feedback), ListItemType.SEPARATOR, -1, null);

		Pref[] prefsFeedback = { Pref.FEEDBACK_TRACKS, Pref.FEEDBACK_LAUNCH, Pref.FEEDBACK_VOL, Pref.FEEDBACK_PHONE };
		for(Pref curPref : prefsFeedback) {
			boolean feedback = prefManager.getPrefBoolean(curPref);
			// Checkbox extras hold the checked state as "true" or "false" at index 0 and the
			// drawable id as a string at index 1; the click handler replaces index 0 and keeps
			// index 1.
			adapter.addItem(curPref.getLabel(context), ListItemType.CHECKBOX, curPref.ordinal(), new String[]{feedback ? "true" : "false", String.valueOf(R.drawable.checkbox_note)});
		}

		adapter.addItem(getString(R.string.volume_settings), ListItemType.SEPARATOR, -1, null);
		Pref pref = Pref.VOL_MIN;
		// Separators and this row pass -1 instead of a preference ordinal.
		adapter.addItem(getString(R.string.rise_start), ListItemType.VOLUMERESET, -1, null);

		adapter.addItem(getString(R.string.functionality_settings), ListItemType.SEPARATOR, -1, null);
		pref = Pref.TARGET_APP;
		String targetApp = prefManager.getPrefString(pref);
		// An empty stored package shows the "none" text; otherwise the row shows the label looked
		// up for that package.
		adapter.addItem(getString(R.string.target_app), ListItemType.DIALOG, pref.ordinal(),
				new String[]{targetApp.equals("") ? getString(R.string.target_app_none) : getString(R.string.targeted) + ": " + new AppManager().getApplicationLabel(context, targetApp)});

		pref = Pref.WAKE_SCREEN;
		boolean wakeScreen = prefManager.getPrefBoolean(pref);
		adapter.addItem(getString(R.string.wake_screen), ListItemType.CHECKBOX, pref.ordinal(), new String[]{wakeScreen ? "true" : "false", String.valueOf(R.drawable.checkbox_circle)});

		pref = Pref.UNLOCK_SCREEN;
		// Unlock is shown checked only while wake is on, but its stored value is left untouched.
		boolean unlockScreen = (wakeScreen && prefManager.getPrefBoolean(pref));
		adapter.addItem(getString(R.string.unlock_screen), ListItemType.CHECKBOX, pref.ordinal(), new String[]{unlockScreen ? "true" : "false", String.valueOf(R.drawable.checkbox_circle)});
		// As after turning wake off, unlock can't be changed while wake is off.
		if(!wakeScreen)
			adapter.disableItem(pref.ordinal());

		pref = Pref.NOTIFICATION;
		boolean notification = prefManager.getPrefBoolean(pref);
		adapter.addItem(getString(R.string.notification), ListItemType.CHECKBOX, pref.ordinal(), new String[]{notification ? "true" : "false", String.valueOf(R.drawable.checkbox_circle)});

		pref = Pref.HTC_REDIAL_FIX;
		boolean htcRedialFix = prefManager.getPrefBoolean(pref);
		adapter.addItem(getString(R.string.htc_redial_fix), ListItemType.CHECKBOX, pref.ordinal(), new String[]{htcRedialFix ? "true" : "false", String.valueOf(R.drawable.checkbox_circle)});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				tempListPos = position;
				tempExtra = (TextView) v.findViewById(R.id.listextra);
				// The id is the ordinal given to addItem, mapped back to its Pref.
				Pref pref = Pref.findPosition((int) id);
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
				// Rows without a checkbox view act only for TARGET_APP; other Prefs are ignored.
				if(checkBox == null) {
					switch(pref) {
						case TARGET_APP:
							showTargetAppDialog();
							break;
						default:
							break;
					}
				} else {
					boolean newValue = !checkBox.isChecked();
					CheckBox nextCheckBox = null;
					switch(pref) {
						case WAKE_SCREEN:
							// The unlock option follows directly after the wake option
							View nextItem = parent.getChildAt(parent.indexOfChild(v)+1);
							if(nextItem != null) nextCheckBox = (CheckBox) nextItem.findViewById(R.id.checkbox);
							boolean nextChecked;
							if(newValue) {
								adapter.enableItem(Pref.UNLOCK_SCREEN.ordinal());
								// Turning wake back on restores the stored unlock value, which
								// turning wake off never cleared.
								nextChecked = (prefManager.getPrefBoolean(Pref.UNLOCK_SCREEN));
							} else {
								adapter.disableItem(Pref.UNLOCK_SCREEN.ordinal());
								nextChecked = false;
							}
							if(nextCheckBox != null) {
								nextCheckBox.setEnabled(newValue);
								nextCheckBox.setChecked(nextChecked);
							}
							// Uses the same adjacency, so position tempListPos+1 is the unlock
							// row.
							adapter.setExtra(tempListPos+1, new String[]{nextChecked ? "true" : "false", adapter.getExtra(tempListPos+1)[1]});
							break;
						default:
							break;
					}
					adapter.setExtra(tempListPos, new String[]{newValue ? "true" : "false", adapter.getExtra(tempListPos)[1]});
					checkBox.setChecked(newValue);
					// The preference is saved only after the adapter and checkbox reflect the new
					// value.
					prefManager.setPrefBoolean(pref, newValue);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void showTargetAppDialog() {
		tempAppList = new AppManager().getReceivers(context);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// tempAppList[0] holds the package values and tempAppList[1] the labels, as parallel
		// arrays indexed by the dialog item.
		int selected = getValueIndex(tempAppList[0], prefManager.getPrefString(Pref.TARGET_APP));

		builder.setTitle(getString(R.string.target_app))
				.setSingleChoiceItems(new SingleChoiceDialogAdapter(context, selected, tempAppList[1]), selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						String extraText = tempAppList[0][item].equals("") ? getString(R.string.target_app_none) : getString(R.string.targeted) + ": " + tempAppList[1][item];
						try {
							tempExtra.setText(extraText);
						} catch(Exception e) {
							// In case the TextView isn't set
						}
						// Unlike the checkbox rows, this row's extra is a one-element array
						// holding only the display text.
						adapter.setExtra(tempListPos, new String[]{extraText});
						adapter.notifyDataSetChanged();

						prefManager.setPrefString(Pref.TARGET_APP, (String) tempAppList[0][item]);
						dialog.dismiss();
					}
				});

		AlertDialog targetAppDialog = builder.create();
		targetAppDialog.getListView().setDividerHeight(0);
		targetAppDialog.show();
	}

}
