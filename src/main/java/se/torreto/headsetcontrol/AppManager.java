/*
 * Lists launchable apps and media-button receivers as two parallel, case-insensitively sorted
 * arrays (package entries at index 0, labels at index 1), and names the other receivers that claim
 * the highest priority. Each headset key's launch target is kept in the LAUNCH_APPS preference as
 * comma-separated "key:package" entries. saveLaunchApps writes an entry, getPackageName reads it
 * back, and launchApp and getApplicationLabel build on getPackageName. launchApp can first wake
 * the screen and disable the keyguard, keeping the keyguard lock on the running MainService.
 */
package se.torreto.headsetcontrol;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;

/**
 * Contains methods for application management
 *
 */
public class AppManager {

	// Collect all installed application with a launchable activity
	public CharSequence[][] getInstalledApps(Context context) {
		final PackageManager pm = context.getPackageManager();
		// Only packages that return a launch intent are kept, so every entry can later be started
		// by launchApp.
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		LinkedList<String> packageNames = new LinkedList<String>();
		LinkedList<String> applicationNames = new LinkedList<String>();
		int size = 0;
		for (ApplicationInfo packageInfo : packages) {
			String packageName = packageInfo.packageName;
			Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
			if (launchIntent != null)
			{
				String applicationName = packageInfo.loadLabel(pm).toString();
				//Find place to insert at - alphabetic order
				int min = 0, max = size, index = 0;
				// Binary search for the insertion point; on a tie it moves right, so equal labels
				// keep arrival order. Example: with "Alpha","Gamma" and new "Beta", index 1
				// narrows max to 1, then index 0 sets min to 1, so "Beta" goes at 1.
				while (min != max)
				{
					index = min + ((max - min) / 2);
					if (applicationName.compareToIgnoreCase(applicationNames.get(index)) < 0)
						max = index;
					else
						min = ++index;
				}
				// Both lists get the same index so each package stays paired with its label.
				packageNames.add(index, packageInfo.packageName);
				applicationNames.add(index, applicationName);
				size++;
			}
		}

		getReceivers(context);
		return new CharSequence[][] {
				packageNames.toArray(new CharSequence[packageNames.size()]),
				applicationNames.toArray(new CharSequence[applicationNames.size()])
		};
	}
	
	// Gets all applications with MEDIA_BUTTON receivers
	public CharSequence[][] getReceivers(Context context) {
		final PackageManager pm = context.getPackageManager();
		String ownPackage = context.getPackageName();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MEDIA_BUTTON);
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
		LinkedList<String> packageNames = new LinkedList<String>();
		LinkedList<String> applicationNames = new LinkedList<String>();
		for (ResolveInfo receiver : receivers) {
			// The app's own receiver is skipped so it is never offered as a target.
			String packageName = receiver.activityInfo.packageName;
			if (packageName.equals(ownPackage))
				continue;
			String applicationName;
			try {
				applicationName = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// A package that cannot be resolved falls back to its package name as the label.
				applicationName = packageName;
			}
			//Find place to insert at - alphabetic order
			int i = 0, size = applicationNames.size();
			// A linear scan that stops at the first label sorting after the new one, so equal
			// labels keep arrival order.
			while (i < size)
			{
				if (applicationName.compareToIgnoreCase(applicationNames.get(i)) < 0)
					break;
				i++;
			}
			// Entries are stored as "package:receiverClass"; getApplicationLabel removes the
			// suffix again.
			packageNames.add(i, packageName + ":" + receiver.activityInfo.name);
			applicationNames.add(i, applicationName);
		}
		
		// A "none" choice with an empty package is put first, after sorting, so it always sits at
		// index 0.
		packageNames.add(0, "");
		applicationNames.add(0, context.getString(R.string.target_app_none));
		
		return new CharSequence[][] {
				packageNames.toArray(new CharSequence[packageNames.size()]),
				applicationNames.toArray(new CharSequence[applicationNames.size()])
		};
	}
	
	// Gets all applications that takes MEDIA_BUTTON events with the maximum priority
	public LinkedList<String> getConflicts(Context context) {
		final PackageManager pm = context.getPackageManager();
		String ownPackage = context.getPackageName();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MEDIA_BUTTON);
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
		LinkedList<String> conflicts = new LinkedList<String>();
		for (ResolveInfo receiver : receivers) {
			String packageName = receiver.activityInfo.packageName;
			// Only receivers registered at exactly Integer.MAX_VALUE count as conflicts; lower
			// priorities are ignored.
			if (receiver.priority == Integer.MAX_VALUE && !packageName.equals(ownPackage))
			{
				String applicationName;
				try {
					applicationName = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).loadLabel(pm).toString();
				} catch (PackageManager.NameNotFoundException e) {
					applicationName = packageName;
				}
				//Find place to insert at - alphabetic order
				int i = 0, size = conflicts.size();
				while (i < size)
				{
					if (applicationName.compareToIgnoreCase(conflicts.get(i)) < 0)
						break;
					i++;
				}
				// Only labels are returned, sorted the same way as in getReceivers.
				conflicts.add(i, applicationName);
			}
		}
		return conflicts;
	}
	
	public void saveLaunchApps(Context context, Pref pref, String appName) {
		PrefManager prefs = PrefManager.getInstance(context);
		String key = pref.getKey();
		// The new entry goes first; stored entries with the same key are then dropped. Example:
		// "A:x,B:y" saved with key A and app z gives "A:z,B:y".
		String newLaunchApps = key + ":" + appName;
		String launchAppPrefs = prefs.getPrefString(Pref.LAUNCH_APPS);
		String[] prefArray = launchAppPrefs.split(",");
		for (String entry : prefArray)
		{
			int indexOf = entry.indexOf(":");
			// Entries without a colon are also dropped, which covers the empty piece that
			// splitting an empty preference yields.
			if(indexOf == -1 || key.equals(entry.substring(0, indexOf)))
				continue;
			newLaunchApps += "," + entry;
		}
		// The key's own preference is switched to the launch-app option so the stored entry is
		// used.
		prefs.setPrefInt(pref, Option.LAUNCH_APP.getId());
		prefs.setPrefString(Pref.LAUNCH_APPS, newLaunchApps);
	}
	
	public void launchApp(Context context, Pref pref) {
		MainService service = MainService.getInstance();
		final PrefManager prefs = PrefManager.getInstance(context);
		String appName = getPackageName(context, pref);
		// An empty name means no entry exists for this key, so only the not-found toast is shown.
		if (appName.equals(""))
			appNotFound(context);
		else {
			if (prefs.getPrefBoolean(Pref.WAKE_SCREEN)) {
				try {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, "HV");
					// The 2000 ms timeout releases the wake lock without an explicit release; any
					// failure here is ignored.
					wl.acquire(2000);
				} catch (Exception e) {
				}
				// The keyguard lock is created only while the service holds none, so repeated
				// launches reuse the one already disabled.
				if (prefs.getPrefBoolean(Pref.UNLOCK_SCREEN) && service.lock == null) {
					try {
						KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
						service.lock = km.newKeyguardLock("HV");
						service.lock.disableKeyguard();
					} catch (Exception e) {
					}
				}
			}
			try {
				Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(appName);
				if (appIntent != null) {
					// FLAG_ACTIVITY_NEW_TASK is needed because the context here need not be an
					// Activity.
					appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(appIntent);
				} else
					appNotFound(context);
			} catch (ActivityNotFoundException e) {
				appNotFound(context);
			}
		}
	}
	
	private void appNotFound(Context context) {
		Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
	}
	
	public String getPackageName(Context context, Pref pref) {
		
		String key = pref.getKey();
		String appName = "";
		PrefManager pm = PrefManager.getInstance(context);
		String launchAppPrefs = pm.getPrefString(Pref.LAUNCH_APPS);
		String[] prefArray = launchAppPrefs.split(",");
		for (String entry : prefArray)
		{
			// The first entry whose text before its first colon equals the key wins; the rest of
			// that entry, including any later colons, is returned.
			if (entry.contains(":") && key.equals(entry.substring(0, entry.indexOf(":")))) {
				appName = entry.substring(entry.indexOf(":") + 1, entry.length());
				break;
			}
		}
		
		return appName;
	}
	
	public CharSequence getApplicationLabel(Context context, Pref pref)
	{
		return getApplicationLabel(context, getPackageName(context, pref));
	}
	
	public CharSequence getApplicationLabel(Context context, String full_name)
	{
		final PackageManager pm = context.getPackageManager();
		CharSequence applicationName = "";
		// Only the package part before the colon is looked up, so receiver entries from
		// getReceivers resolve too.
		if (full_name.contains(":"))
			full_name = full_name.split(":")[0];
		try {
			applicationName = pm.getApplicationInfo(full_name, PackageManager.GET_META_DATA).loadLabel(pm);
		} catch (PackageManager.NameNotFoundException e) {
			// Unknown packages get a short not-found label instead of an exception.
			applicationName = context.getString(R.string.app_not_found_short);
		}
		return applicationName;
	}
}
