/*
 * Debug screen with a header and one testing row. It publishes its adapter as
 * MainService.debugAdapter so the service can add rows to it, and always-scroll transcript mode
 * keeps the newest row in view. The screen re-registers on each resume, and on destroy clears the
 * field only if it still holds this screen's adapter.
 */
package se.torreto.headsetcontrol.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import se.torreto.headsetcontrol.MainService;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;

@SuppressWarnings("deprecation")
public class TestingAct extends SettingsBase
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setListAdapter(adapter);
	    fixTitle();
	    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	    adapter.addItem(getString(R.string.testing_act), ListItemType.SEPARATOR, -1, null);
	    adapter.addItem(getString(R.string.testing_default), ListItemType.TEXT, 1, null);
	    MainService.getInstance().debugAdapter = adapter;
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> g, View v, int pos, long id)
			{
				// Reacts only to id 1, the value given to the testing row above, by running the
				// conflict check dialog.
				switch ((int) id)
				{
					case 1:
						checkForConflicts();
						break;
					default:
						break;
				}
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		MainService.getInstance().debugAdapter = adapter;
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		MainService service = MainService.getInstance();
		if (service.debugAdapter == adapter)
			service.debugAdapter = null;
	}
}
