/*
 * Builds the Extras screen on top of the setup done in SettingsBase. It fills the inherited
 * adapter with a separator and one dialog row, then opens TestingAct for any row click.
 */
package se.torreto.headsetcontrol.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;

public class ExtrasSettings extends SettingsBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The footer goes in before setListAdapter, because older ListView versions accept footers
		// only before an adapter is set.
		addFooter();
		setListAdapter(adapter);
		fixTitle();

		adapter.addItem(getString(R.string.extras), ListItemType.SEPARATOR, -1, null);
		adapter.addItem(getString(R.string.testing_act), ListItemType.DIALOG, 1, new String[]{getString(R.string.testing_act_extra)});

		// The separator is disabled, so the testing row is the only one that can be clicked.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position and id are ignored, so any clickable row added later would also
				// open TestingAct.
				startActivity(new Intent(context, TestingAct.class));
			}
		});
	}
}
