/*
 * Builds a settings list of headset play/pause press types, where each row shows the media action
 * assigned to that press and the call actions it handles. A touch listener records whether a touch
 * landed on the right half of the list, and the click listener reads that flag to open either a
 * multi-choice dialog of call actions or a single-choice dialog of media options. Picking the
 * launch-app option loads installed apps on a worker thread behind a progress dialog, and the
 * progress dialog's dismissal opens the app picker. Dialog callbacks use fields set at click time
 * to write the preference and update the row's two extra strings.
 */
package se.torreto.headsetcontrol.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;

public class OptionsSettings extends SettingsBase {

	/**
	 * Set by the touch listener for a right-half touch, then read and cleared by the next item
	 * click.
	 */
	private boolean theRightTouch = false;
	/**
	 * Options shown by the open dialog; row 0 holds numeric id strings that the click callback
	 * parses back into an Option.
	 */
	private CharSequence[][] tempOptions;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		addFooter(true);
		setListAdapter(adapter);
		fixTitle();
		
		//One separator per label, each followed by its button actions
		int[] labelsOptions = new int[]{R.string.play_pause};
		Pref [][] prefsOptions = new Pref[][]{ 
				{Pref.OPTION_PP_1, Pref.OPTION_PP_3, Pref.OPTION_PP_4, Pref.OPTION_PP_2, Pref.OPTION_PP_6, Pref.OPTION_PP_7},
		};		
		// Each group adds a separator with id -1 followed by one row per press. The row id is the
		// pref ordinal, which the click listener maps back with Pref.findPosition.
		for(int i = 0; i < labelsOptions.length; i++){
			//Add separator for action groups
			this.adapter.addItem(getString(R.string.button_actions), ListItemType.SEPARATOR, -1L, null);
			
			for(Pref curPref : prefsOptions[i]){
				// The extra holds two strings: index 0 is the media action text and index 1 is the
				// call actions joined by "/". Later dialogs replace each index separately.
				this.adapter.addItem(curPref.getLabel(context), ListItemType.BUTTONACTION, curPref.ordinal(), new String[]{Option.findPrefText(context, curPref), getPhoneOptions(curPref)}); //add items
			}
		}
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) { //onClick listener for ListView
    			// Saves the row position and its extra TextView, because the dialog callbacks run
    			// after this method returns and update them.
    			tempListPos = pos;
    			tempExtra = (TextView) view.findViewById(R.id.listextra);
    			Pref pref = Pref.findPosition((int)id);
    			
    			if(theRightTouch){
    				showPhoneDialog(pref);
    			}else{
    				showOptionDialog(pref);
    			}
    			// Reset so the next click opens the options dialog unless a new right-half touch
    			// sets the flag again.
    			theRightTouch = false;
    		}
    	});
        
        //ListView Touch listener
        listView.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch(View v, MotionEvent me){
        		// Any touch on the right half flags the coming item click for the phone dialog, and
        		// a new touch on the left half clears it. Returning false lets the list still
        		// deliver that click.
        		if((float)v.getWidth() < me.getX()*2){			//is it the right half ?
        			theRightTouch = true;
        		}else if(me.getAction() == MotionEvent.ACTION_DOWN){
        			theRightTouch = false;
        		}
        		return false;
        	}
        });
	}
	
	private void showOptionDialog(Pref pref){
		tempPref = pref;
		CharSequence[][] options;
		// Only the listed press types get the full list with phone controls. Of the rows built
		// here, PP_2, PP_6 and PP_7 get all actions, while PP_1, PP_3 and PP_4 fall to the
		// default.
		switch(pref){
		case OPTION_NEXT_2:
		case OPTION_NEXT_6:
		case OPTION_NEXT_7:
		case OPTION_PREV_2:
		case OPTION_PREV_6:
		case OPTION_PREV_7:
		case OPTION_PP_2:
		case OPTION_PP_6:
		case OPTION_PP_7:
			options = Option.getOptions(context);		//all actions
			break;
		default:
			 options = Option.getOptions(context, false);	//no Phone controls
		}
		
		tempOptions = options;
		//get preference and find the position in value-array
		int optId = prefManager.getPrefInt(pref);
		int position = 0;
        // Finds the index of the stored id in row 0, which is parsed as integers. For example, ids
        // {"0","3","5"} with stored id 3 give position 1.
        for(CharSequence opt : options[0]){
        	if(Integer.parseInt((String) opt) == optId){
        		break;
        	}
        	position++;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(pref.getLabel(context))
    	.setSingleChoiceItems(new SingleChoiceDialogAdapter(context, position, options[1]), position, new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int item) {
		    		dialog.dismiss();
		    		// Reads tempOptions instead of the local options, because the anonymous
		    		// listener can only capture final locals.
		    		Option option = Option.findId(Integer.parseInt((String) tempOptions[0][item]));
			    	switch(option){
			    	case LAUNCH_APP:
			    		// Nothing is stored for LAUNCH_APP here; the app picker saves the chosen
			    		// package once an app is selected.
			    		showLaunchAppDialog();
			    		break;
			    	default:
			    		prefManager.setPrefInt(tempPref, option.getId());
			    		String extraText = option.getText(context);
			    		tempExtra.setText(extraText);
			    		// Replaces only the media text and keeps the call-action text at index 1.
			    		adapter.setExtra(tempListPos, new String[]{extraText, adapter.getExtra(tempListPos)[1]});
			    		break;
		    		}
			    	adapter.notifyDataSetChanged();
		    	}
		    }
		);
    	
    	AlertDialog dialog = builder.create();
		dialog.setInverseBackgroundForced(true);
		ListView listView = dialog.getListView();
		listView.setDividerHeight(0);
		dialog.show();
	}
	

	/**
	 * Queries installed apps off the UI thread. Dismissing the waiting dialog is what triggers the
	 * picker listener set in showLaunchAppDialog.
	 */
	private class ApplicationFetcher extends Thread{
    	public void run(){
    		
    		tempAppList = new AppManager().getInstalledApps(context);
    		
    		waitingDialog.dismiss();
    	}
    }
    
    
    private void showLaunchAppDialog(){
    	// The dismiss listener is attached before the fetcher starts, so the fetcher's dismiss
    	// call always finds it.
    	waitingDialog = ProgressDialog.show(context, "", getString(R.string.loading_apps), true);
    	waitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// If the fetch yielded no list, nothing is shown after the progress dialog closes.
				if(tempAppList != null){
			    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	
			    	// Preselects the entry matching the package already saved for this press. Row
			    	// 0 holds the values passed to saveLaunchApps, and row 1 holds the labels
			    	// shown.
			    	int selected = getValueIndex(tempAppList[0], new AppManager().getPackageName(context, tempPref));
			    	builder.setTitle(tempPref.getLabel(context))
			    	.setSingleChoiceItems(new SingleChoiceDialogAdapter(context, selected, tempAppList[1]), selected, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	String extraText = getString(R.string.launch)+ ": " + tempAppList[1][item];
					    	tempExtra.setText(extraText);
					    	adapter.setExtra(tempListPos, new String[]{extraText, adapter.getExtra(tempListPos)[1]});
					    	adapter.notifyDataSetChanged();
					    	new AppManager().saveLaunchApps(context, tempPref, (String) tempAppList[0][item]);
					    	dialog.dismiss();
					    }
			    	});
			    	// Backing out of the app picker reopens the option dialog for the same press.
			    	builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			    		public void onCancel(DialogInterface dialog){
			    			dialog.dismiss();
			    			showOptionDialog(tempPref);
			    		}
			    	});
			    	
			    	AlertDialog tempDialog = builder.create();
			    	tempDialog.getListView().setDividerHeight(0);
			    	tempDialog.show();
				}
			}
    	});
    	ApplicationFetcher fetcher = new ApplicationFetcher();
    	fetcher.start();
    }
    
    /**
     * Collects the labels of the call actions whose stored string equals this pref's name, joined
     * by "/". For example, if answer and end both store "OPTION_PP_2", that row shows both labels;
     * if none match, the result is "".
     */
    private String getPhoneOptions(Pref thePref){
    	String r = "";
    	Pref [] actions = new Pref[]{Pref.ACTION_ANSWER_CALL, Pref.ACTION_END_CALL, Pref.ACTION_DECLINE_CALL, Pref.ACTION_MUTE_CALL};
    	for(Pref action : actions){
			if(thePref.name().equals(prefManager.getPrefString(action))){
				r = r + ((r.equals(""))?"":"/")+ action.getLabel(context);
			}
		}
    	return r;
    }
    
    
    private void showPhoneDialog(Pref pref){
    	tempPref = pref;
    	
		final Pref[] callPrefs = new Pref[]{Pref.ACTION_ANSWER_CALL, Pref.ACTION_END_CALL, Pref.ACTION_DECLINE_CALL, Pref.ACTION_MUTE_CALL};
		CharSequence[][] options = new CharSequence[1][callPrefs.length];
		boolean[] selected = new boolean[callPrefs.length];
        for(int i = 0; i < callPrefs.length; i++){
        	selected[i] = (pref.toString().equals(prefManager.getPrefString(callPrefs[i])));
        	options[0][i] = callPrefs[i].getLabel(context);
        }
        tempOptions = options;
        
        final MultiChoiceDialogAdapter multiAdapter = new MultiChoiceDialogAdapter(context, selected, options[0]);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(pref.getLabel(context))
    	.setSingleChoiceItems(multiAdapter, -1, new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int item) {
		    		   if(!multiAdapter.getSelected(item)){
		    			   switch(item){
		    			   case 0:
		    				   multiAdapter.setSelected(2, false);
		    				   break;
		    			   case 1:
		    				   multiAdapter.setSelected(3, false);
		    				   break;
		    			   case 2:
		    				   multiAdapter.setSelected(0, false);
		    				   break;
		    			   case 3:
		    				   multiAdapter.setSelected(1, false);
		    				   break;
	    				}
		    			   
		    			multiAdapter.setSelected(item, true);
		    			multiAdapter.notifyDataSetChanged();
		    		   }
		    	   }
		    })
    	
		.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	boolean[] selected = multiAdapter.getSelected();
		    	
		    	int i;
		    	// First pass: each unchecked action that pointed at this press takes the press
		    	// value its paired action holds before this dialog saves anything.
		    	for(i = 0; i < callPrefs.length; i++){
		    		if(!selected[i]){
		    			String prevVal = prefManager.getPrefString(callPrefs[i]);
		    			//Check if this button held the deselected action..
		    			if(prevVal.equals(tempPref.toString())){
		    				//..and hand it the button assigned to the paired action
		    				int replacement = -1;
		    				switch(i){
		    				case 0:
		    					replacement = 2;
		    					break;
		    				case 1:
		    					replacement = 3;
		    					break;
		    				case 2:
		    					replacement = 0;
		    					break;
		    				case 3:
		    					replacement = 1;
		    					break;		    					
		    				}
		    				prefManager.setPrefString(callPrefs[i], prefManager.getPrefString(callPrefs[replacement]));
		    			}
		    		}
		    	}
		    	
		    	// The second pass runs after the removals, so choosing one action of a pair swaps
		    	// buttons. For example, with answer on PP_2 and decline on PP_1, picking decline
		    	// in the PP_2 dialog sets answer to OPTION_PP_1 and then decline to OPTION_PP_2.
		    	for(i = 0; i < callPrefs.length; i++){
		    		if(selected[i]){
	    				prefManager.setPrefString(callPrefs[i], tempPref.toString());
		    		}
		    	}
		    	
		    	Pref[] prefsOptions = new Pref[]{Pref.OPTION_PP_1, Pref.OPTION_PP_3, Pref.OPTION_PP_4, Pref.OPTION_PP_2, Pref.OPTION_PP_6, Pref.OPTION_PP_7};
		    	// Positions 1 to 6 skip the separator at 0 and follow the row order built in
		    	// onCreate. Every row is refreshed because other presses may have gained or lost
		    	// call actions.
		    	for(i = 1; i <= prefsOptions.length; i++){
		    		adapter.setExtra(i, new String[]{adapter.getExtra(i)[0], getPhoneOptions(prefsOptions[i-1])});
		    	}
		    	adapter.notifyDataSetChanged();
		    	dialog.dismiss();
		    }
	    })
	    	
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.dismiss();
		    }
		});
    	
    	AlertDialog dialog = builder.create();
		dialog.getListView().setDividerHeight(0);
		dialog.show();
    }
}
