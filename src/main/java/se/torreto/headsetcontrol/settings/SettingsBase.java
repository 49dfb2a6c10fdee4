/*
 * Base list screen for the settings activities. onCreate starts MainService, builds the shared
 * SettingsAdapter, styles the ListView and loads the two asset fonts; subclasses then set the
 * adapter, call fixTitle and may call addFooter. The options menu leads to a conflict check, a
 * debug toggle, export, import and restore defaults. Import and restore finish the activity and
 * relaunch it with its own intent, so the list is rebuilt from the changed preferences. Anonymous
 * dialog listeners share state through the temp fields, because a listener cannot assign the
 * enclosing method's locals. getRotation turns a touch into an angle, and rotateImage applies that
 * angle to a rotator image around a pivot computed in onCreate.
 */
package se.torreto.headsetcontrol.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import se.torreto.headsetcontrol.AppManager;
import se.torreto.headsetcontrol.MainService;
import se.torreto.headsetcontrol.PrefManager;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.SettingsExporter;
import se.torreto.headsetcontrol.enums.Pref;

@SuppressWarnings("deprecation")
public class SettingsBase extends ListActivity
{
	/**
	 * Lets anonymous listeners refer to the activity, where a bare this would mean the listener
	 * object.
	 */
	protected Context context = this;
	protected PrefManager prefManager = null;
	
	protected SettingsAdapter adapter;
	protected LayoutInflater inflater;
	protected ListView listView;
	protected View footer;
	protected Pref tempPref; // TODO: come across a better means of persistence during listener execution
	protected int tempListPos; // TODO: same as above
	protected CharSequence[] tempExportList; // TODO: and again
	protected CharSequence[][] tempAppList; // TODO: and again again
	protected TextView tempExtra; // TODO: and again again again
	public Typeface fontDefault;
	public Typeface fontHeader;
	protected ProgressDialog waitingDialog; // TODO: still same as above
	
	private final int ROTATOR_SIZE = 195; // DP
	private final float ROTATOR_SCALE = 1.0f;
	/**
	 * Pivot in pixels that rotateImage uses for both x and y; it is set in onCreate from the dp
	 * size.
	 */
	private int ROTATOR_CENTER;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Starts the service that the menu, footer and title code reach through
		// MainService.getInstance().
		startService(new Intent(context.getApplicationContext(), MainService.class));
		prefManager = PrefManager.getInstance(context);
		// This feature must be requested before any content view is set; fixTitle later supplies
		// the custom title layout for it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new SettingsAdapter(inflater, this);
		adapter.disableItem(-1);
		listView = getListView();
		listView.setCacheColorHint(Color.parseColor("#ff1b1b1b"));
		listView.setFadingEdgeLength(4);
		listView.setBackgroundColor(Color.parseColor("#ff0c0c0c"));
		listView.setScrollingCacheEnabled(false);
		listView.setDividerHeight(0);
		fontDefault = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_default).toString());
		fontHeader = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_header).toString());
		// Half of the 195 dp rotator converted to pixels and truncated: at density 2.0 it is 195,
		// and at density 1.5 it is 146 (from 146.25).
		ROTATOR_CENTER = (int) (ROTATOR_SIZE * getResources().getDisplayMetrics().density / 2); // TODO: will probably break if user changes density while in menu
	}

	protected void fixTitle()
	{
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// Only when the service reports that it needs the register workaround does tapping the
		// title bar open the options menu.
		if (MainService.getInstance().isNeedingRegisterFix())
			findViewById(R.id.titlebar).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					((SettingsBase) context).openOptionsMenu();
				}
			});
	}
	
	protected void addFooter()
	{
		addFooter(false);
	}
	
	/**
	 * Builds the list footer. Both text views get the default font and smoothing paint flags. The
	 * promo line is shown only when promo is true, and the volume note only when the service does
	 * not handle long presses.
	 */
	protected void addFooter(boolean promo)
	{
		footer = getLayoutInflater().inflate(R.layout.footer, null);
		TextView listText = (TextView) footer.findViewById(R.id.listtext);
		listText.setTypeface(fontDefault);
		listText.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		TextView listExtra = (TextView) footer.findViewById(R.id.listextra);
		listExtra.setTypeface(fontDefault);
		listExtra.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		listExtra.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens a store details page through an ACTION_VIEW intent.
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=tvk.headvol")));
			}
		});
		if (promo)
			listExtra.setVisibility(View.VISIBLE);
		if (!MainService.getInstance().isHandlingLongPress())
		{
			TextView listTextVolume = (TextView) footer.findViewById(R.id.listtextvolumenotsupported);
			listTextVolume.setTypeface(fontDefault);
			listTextVolume.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
			listTextVolume.setVisibility(View.VISIBLE);
		}
		// The footer is added as non-selectable, so taps on it do not reach the list's item click
		// listener.
		listView.addFooterView(footer, null, false);
	}
	
	/**
	 * Linear search that returns the index of the first element equal to value. It returns -1 when
	 * nothing matches or the array is empty. value must not be null, since equals is called on it.
	 */
	public int getValueIndex(CharSequence[] array, CharSequence value)
	{
		for (int i = 0, lim = array.length; i < lim; i++)
			if (value.equals(array[i]))
				return i;
		return -1;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The service may not exist yet; in that case receiver registration is skipped and tried
		// again on the next resume.
		MainService service = MainService.getInstance();
		if (service != null)
		{
			service.registerReceiver(context);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 0, 0, getString(R.string.conflict_check)).setIcon(R.drawable.ic_menu_notifications);
		// The debug item's title names the action that the current Pref.DEBUG value allows;
		// onOptionsItemSelected updates the title in place after each toggle.
		menu.add(0, 1, 1, getString(prefManager.getPrefBoolean(Pref.DEBUG) ? R.string.toggle_debug_off : R.string.toggle_debug_on)).setIcon(R.drawable.ic_menu_manage);
		menu.add(1, 2, 2, getString(R.string.export_settings)).setIcon(R.drawable.ic_menu_upload);
		menu.add(1, 3, 3, getString(R.string.import_settings)).setIcon(R.drawable.ic_menu_set_as);
		menu.add(1, 4, 4, getString(R.string.restore_defaults)).setIcon(R.drawable.ic_menu_revert);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		MainService service = MainService.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// These ids, 0 to 4, are the ones assigned in onCreateOptionsMenu.
		switch (item.getItemId())
		{
			case 0:
				checkForConflicts();
				break;
			case 1:
				// Flips Pref.DEBUG, confirms with a toast and relabels the item so it offers the
				// opposite action next time.
				if (prefManager.getPrefBoolean(Pref.DEBUG))
				{
					prefManager.setPrefBoolean(Pref.DEBUG, false);
					service.showToast(context, R.string.debug_off);
					item.setTitle(R.string.toggle_debug_on);
				}
				else
				{
					prefManager.setPrefBoolean(Pref.DEBUG, true);
					service.showToast(context, R.string.debug_on);
					item.setTitle(R.string.toggle_debug_off);
				}
				break;
			case 2:
				// The default file name uses hyphens in the time part, so it has no colon and
				// passes the character check in showExportDialog.
				showExportDialog(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()));
				break;
			case 3:
				showImportDialog();
				break;
			case 4:
				{
					builder.setTitle(getString(R.string.restore_defaults_confirmation))
						.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog, int which)
						    {
						        dialog.dismiss();
						        // After restoring defaults, the activity finishes and restarts
						        // with the same intent so every list row is rebuilt from the new
						        // values.
						        new SettingsExporter().restoreDefault(context);
						        finish();
						        startActivity(getIntent());
						    }
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog, int which)
						    {
						       dialog.dismiss();
						    }
						});
					builder.create().show();
				}
				break;
			default:
				break;
		}
		// Returning false leaves the event to the default menu handling after any of the actions
		// above.
		return false;
	}
	
	protected void checkForConflicts()
	{
		checkForConflicts(true);
	}
	
	/**
	 * Shows a dialog listing the apps returned by AppManager.getConflicts. With no conflicts, it
	 * shows a message only when alwaysShow is true and otherwise returns without a dialog. For
	 * example, one conflict gives the singular heading, that app on its own line, then the
	 * uninstall advice.
	 */
	protected void checkForConflicts(boolean alwaysShow)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String message;
		LinkedList<String> conflicts = new AppManager().getConflicts(context);
		if (conflicts.size() != 0)
		{
			message = (conflicts.size() == 1 ? getString(R.string.this_app) : getString(R.string.these_apps)) + " " + getString(R.string.conflicting_apps);
			for (String conflict : conflicts)
				message += "\n" + conflict;
			message += "\n\n" + getString(R.string.consider_uninstall);
		}
		else if (alwaysShow)
			message = getString(R.string.no_conflicts);
		else
			return;
		builder.setTitle(R.string.conflict_check)
			.setMessage(message)
			.setNeutralButton(R.string.okay, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			        dialog.dismiss();
			    }
			})
			.setPositiveButton(prefManager.getPrefBoolean(Pref.CHECK_CONFLICTS) ? R.string.check_conflicts_off : R.string.check_conflicts_on, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			       dialog.dismiss();
			       prefManager.setPrefBoolean(Pref.CHECK_CONFLICTS, !prefManager.getPrefBoolean(Pref.CHECK_CONFLICTS));
			    }
			});
		builder.create().show();
	}
	
	/**
	 * Prompts for an export name, prefilled with filename. Invalid input reopens this same dialog
	 * with the rejected text so it can be corrected. Valid input is passed to
	 * SettingsExporter.exportSettings.
	 */
	protected void showExportDialog(CharSequence filename)
	{
		final MainService service = MainService.getInstance();
		final EditText editText = new EditText(context);
		editText.setText(filename);
		editText.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.enter_name))
			.setView(editText)
			.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	CharSequence filename = editText.getText();
			    	dialog.dismiss();
			    	// Empty names are refused before the character check runs.
			    	if (filename.length() == 0)
			    	{
			    		service.showToast(context, R.string.name_is_empty);
			    		showExportDialog(filename);
			    	}
			    	else if (filename.toString().matches(".*[\\\\/:*?\"<>].*"))
			    	{
			    		service.showToast(context, R.string.invalid_chars);
			    		showExportDialog(filename);
			    	}
			    	else
			    		new SettingsExporter().exportSettings(context, filename);
			    }
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			       dialog.dismiss();
			    }
			});
		builder.create().show();
	}
	
	protected void showImportDialog()
	{
		final MainService service = MainService.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Reset to -1 so that pressing OK without picking an entry is caught as no selection; the
		// choice listener stores the picked index here.
		tempListPos = -1;
		tempExportList = new SettingsExporter().getExports();
		// When there are no exports, only a toast is shown and no dialog opens.
		if (tempExportList.length > 0)
		{
			builder.setTitle(getString(R.string.choose_export))
				.setSingleChoiceItems(tempExportList, -1, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
		            {
						tempListPos = item;
		            }
				})
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int which)
				    {
				       dialog.dismiss();
				       // With no entry picked, shows a warning and reopens the dialog, which
				       // reloads the export list and clears the selection again.
				       if (tempListPos < 0)
				       {
				    	   service.showToast(context, R.string.no_file_selected);
				    	   showImportDialog();
				       }
				       else
				       {
				    	   // Reads the tempExportList field when clicked.
				    	   new SettingsExporter().importSettings(context, tempExportList[tempListPos]);
				    	   finish();
				    	   startActivity(getIntent());
				       }
				    }
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int which)
				    {
				       dialog.dismiss();
				    }
				});
			builder.create().show();
		}
		else
			service.showToast(this, R.string.no_exports);
	}
	
	protected float getRotation(MotionEvent e, View rotator)
	{
		return getRotation(e, rotator, null);
	}
	
	/**
	 * Returns the touch angle around the rotator's center in degrees, measured clockwise from
	 * straight up, in the range -180 to 180. x is the horizontal offset from the center, using
	 * integer halves of the width and height. y is flipped so that up is positive, and when a
	 * header is given it is shifted by the tops of the header and the rotator parent. Because
	 * atan2 takes x first, a touch right of center gives 90, above gives 0, left gives -90, and
	 * below gives 180 or -180.
	 */
	protected float getRotation(MotionEvent e, View rotator, View header)
	{
	    View rotatorParent = header != null ? header.findViewById(R.id.rotator_parent) : null;
		double x = e.getX() - rotator.getWidth() / 2 - rotator.getLeft();
	    float y = rotator.getHeight() / 2 - e.getY() + (header != null ? header.getTop() : 0) + rotator.getTop() + (rotatorParent != null ? rotatorParent.getTop() : 0);
	    return (float) Math.toDegrees(Math.atan2(x, y));
	}
	
	protected void rotateImage(ImageView rotator, float degrees)
	{
	    // Rotates about the fixed pixel pivot first and then scales; with ROTATOR_SCALE at 1.0 the
	    // scale step leaves the image size unchanged.
	    Matrix m = new Matrix();
	    m.postRotate(degrees, ROTATOR_CENTER, ROTATOR_CENTER);
	    m.postScale(ROTATOR_SCALE, ROTATOR_SCALE);
	    rotator.setImageMatrix(m);
	}
}
