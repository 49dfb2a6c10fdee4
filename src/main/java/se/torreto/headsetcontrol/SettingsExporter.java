/*
 * Saves, lists, loads and resets the preferences marked for export, using the FOLDER directory on
 * external storage. Export writes one "key:value" line per exported Pref, with booleans as 1 or 0.
 * Import reads the same format back through PrefManager and ignores unknown or non-exported keys.
 * Outcomes are shown to the user as toasts through the MainService singleton.
 */
package se.torreto.headsetcontrol;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.LinkedList;

import se.torreto.headsetcontrol.enums.DataType;
import se.torreto.headsetcontrol.enums.Pref;

public class SettingsExporter {
	private final String FOLDER = "Headset Droid";
	
	private File getDir() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FOLDER);
	}
	
	public boolean exportSettings(Context context, CharSequence filename) {
		final MainService service = MainService.getInstance();
		final PrefManager pref = PrefManager.getInstance(context);
		
		String exportStr = "";
		for(Pref p : Pref.values()) {
			if(p.getExport()) {
				// A newline is added only before entries after the first, so there is no trailing
				// newline. For example, two prefs give "a:1\nb:5".
				exportStr += (exportStr.equals("")?"":"\n") + p.getKey() + ":";
				
				switch(p.getDataType()) {
					case BOOLEAN:
						exportStr += pref.getPrefBoolean(p)?"1":"0";
						break;
						
					case INT:
						exportStr += pref.getPrefInt(p);
						break;
						
					case STRING:
						exportStr += pref.getPrefString(p);
						break;
				}
			}
		}
		
		boolean result = true;
		try {
			File dir = getDir();
			// If the folder cannot be made, opening the writer fails, and the catch reports
			// sd_error and returns false.
			if(!dir.exists())
				dir.mkdir();
			
			File outFile = new File(dir.getAbsolutePath() + File.separator + filename);
			BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
			try {
				out.write(exportStr);
			} finally {
				out.close();
			}
			
			service.showToast(context, context.getString(R.string.exported));
		} catch(Exception ex) {
			result = false;
			service.showToast(context, R.string.sd_error);
		}
		
		return result;
	}
	
	public CharSequence[] getExports() {
		LinkedList<CharSequence> files = new LinkedList<CharSequence>();
		File[] contentFiles = getDir().listFiles();
		
		// listFiles gives null when the folder is missing or unreadable, which yields an empty
		// array. Subfolders are skipped.
		if(contentFiles != null) {
			for(File file : contentFiles) {
				if(file.isFile()) {
					files.add(file.getName());
				}
			}
			
			return files.toArray(new CharSequence[files.size()]);
		} else {
			return new CharSequence[0];
		}
	}
	
	public boolean importSettings(Context context, CharSequence filename) {
		final MainService service = MainService.getInstance();
		final PrefManager pref = PrefManager.getInstance(context);
		
		boolean result = false;
		try (DataInputStream in = new DataInputStream(new FileInputStream(getDir()+File.separator+filename))) {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			
			Pref p;
			while((strLine = br.readLine()) != null) {
				// The split is at the first colon, so a string value may itself hold colons. A
				// line with no colon makes substring throw, which ends the import with sd_error
				// while keeping the settings already applied from earlier lines.
				int delimiterPos = strLine.indexOf(':');
				p = Pref.findKey(strLine.substring(0, delimiterPos));
				
				if(p != null && p.getExport()) {
					String dataStr = strLine.substring(delimiterPos+1);
					
					switch(p.getDataType()) {
						case BOOLEAN:
							// Any value other than "1" stores false.
							pref.setPrefBoolean(p, dataStr.equals("1"));
							break;
							
						case INT:
							// A non-numeric value leaves that pref unchanged, and reading
							// continues with the next line.
							try {
								pref.setPrefInt(p, Integer.parseInt(dataStr));
							} catch(NumberFormatException ex) {}
							break;
							
						case STRING:
							pref.setPrefString(p, dataStr);
							break;
					}
				}
			}
			
			result = true;
			service.showToast(context, R.string.imported);
		} catch(Exception ex) {
			service.showToast(context, R.string.sd_error);
		}
		
		return result;
	}
	
	public void restoreDefault(Context context) {
		final MainService service = MainService.getInstance();
		final PrefManager pref = PrefManager.getInstance(context);
		
		// Only exported prefs are reset to their defaults; all others are left as they are.
		for(Pref p : Pref.values()) {
			if(p.getExport()) {
				switch(p.getDataType()) {
					case BOOLEAN:
						pref.setPrefBoolean(p, p.getDefaultBoolean());
						break;
						
					case INT:
						pref.setPrefInt(p, p.getDefaultInt());
						break;
						
					case STRING:
						pref.setPrefString(p, p.getDefaultString());
						break;
				}
			}
		}
		
		service.showToast(context, R.string.defaults_restored);
	}
}
