/*
 * Keeps the app's XML settings in a file under the app's data directory and informs registered
 * listeners when settings change. processSettings either copies the bundled default asset over
 * that file and parses it, or parses the existing file and, when asked, downloads a newer copy
 * from a DSS URL given by the current user, saves it separately and then copies it over the main
 * file. A shared validSettings flag records whether the server rejected the account or sent
 * nothing; callers read it through isSettingsValid. The single instance comes from getInstance.
 */
package com.alvavan.spice;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.util.ByteArrayBuffer;

/*
* DSS and settings file manager
*/
public class SettingsServer {
	private static String TAG = "SettingsServer";
	private static final String PATH = "/data/data/com.alvavan.spice/";
	private static SettingsServer ref;
	private URLConnection ucon;
	private String urlStr;
	private static String settingsFileStr = "settings.xml"; // final location
	private static String newSettingsFileStr = "new_settings.xml"; // downloaded
	/**
	 * Reset to true at the start of each processSettings; set false by a rejected or empty
	 * download, by setInvalid, or when SettingsParser fails to build a document.
	 */
	private Boolean validSettings = true; // false when not authorized
	
	// all listeners are informed when the settings change
	public interface SettingsListener {
		void onSettingsChange();
	}
	/**
	 * Copy-on-write, so updateSettings and removeAllSettingsListener iterate over a snapshot while
	 * listeners are added or removed, without a ConcurrentModificationException.
	 */
	private List<SettingsListener> settingsListeners = new CopyOnWriteArrayList<SettingsListener>();
	
    private SettingsServer() {}

    // load in the settings, and if needed, do a DSS query for a new settings file
    public void processSettings(Context context, boolean download) {
       	InputStream is;
		try {
			File f = new File(getSettingsLocation());
			validSettings = true;
			// Only the value 1 turns DSS on; with the default 0 the asset defaults overwrite
			// settings.xml on every call and no download happens.
			int dss_config = SunnoFactory.getConfigurationInt("use_dss", 0);
			
			// if settings.xml doesn't exist, or no DSS, get defaults from APK
			if (!f.exists() || dss_config != 1) {
				Log.e(TAG, "Use default.");
		    	is = context.getAssets().open("default-android.xml");

		    	BufferedInputStream bis = new BufferedInputStream(is);
	    		ByteArrayBuffer baf = new ByteArrayBuffer(100);
	    		
	    		boolean done = false;
	    		// Reads one byte at a time until read returns -1 at end of stream, collecting the
	    		// bytes in a growable buffer that starts at 100 bytes.
	    		while (!done) {
	    			int current = bis.read();
	    			if (current != -1)
	    				baf.append((byte)current);
	    			else done = true;
	    		}
	    		bis.close();
				
	    		// write to /data/data
				String fileLocation = getSettingsLocation();
				FileOutputStream fos = new FileOutputStream(fileLocation);
				fos.write(baf.toByteArray());
				fos.close();
				
				// f was created before the write, but a File holds only the path, so parsing now
				// sees the default content just written.
				SettingsParser.getInstance().parseSettings(f);
				return;
			}
			
			SettingsParser.getInstance().parseSettings(f);
			
			// should we go to the network and get the updates from DSS
			if (download) {
				// The DSS URL is refreshed first because downloadSettings reads it through setUrl.
				SunnoFactory.getUser().updateDssUrl();
				Log.e(TAG, "Time to update DSS");
		    	downloadSettings();
		    	
		    	// if new settings file exists and device is authorized
		    	File nf = new File(PATH + newSettingsFileStr);
		    	if (nf.exists() && validSettings) {
		    		is = new FileInputStream (f);
		    		
		    		InputStream nis = new FileInputStream (nf);
		        	if (!is.equals(nis)) {
			    		Log.e(TAG, "Update settings.xml with new downloaded file.");
			    		
			    		// move new file to settings.xml
	    			    BufferedInputStream bis = new BufferedInputStream(nis);
	    	    		ByteArrayBuffer baf = new ByteArrayBuffer(100);
			    		boolean done = false;
			    		while (!done) {
			    			int current = bis.read();
			    			if (current != -1)
			    				baf.append((byte)current);
			    			else done = true;
			    		}
			    		// write to /data/data
						String fileLocation = getSettingsLocation();
						FileOutputStream fos = new FileOutputStream(fileLocation);
						fos.write(baf.toByteArray());
						fos.close();
						// Parses the downloaded file; its bytes were just written into
						// settings.xml, so both files hold the same settings.
						SettingsParser.getInstance().parseSettings(nf);
		        	}
		        	is.close();
		        	nis.close();
		    	}
			}
        } catch(Exception e) {
            // Any failure, such as a missing asset or an unwritable file, is only printed, leaving
            // whatever was last parsed in place.
            e.printStackTrace();
        }
    }
      
    // query for the one and only SettingsServer
    public static synchronized SettingsServer getInstance() {
         if (ref == null)
               ref = new SettingsServer();
         return ref;
    }

    // download a settings file from DSS
    private void downloadSettings() {
    	try {
	    	setUrl();
	    	Log.e(TAG, urlStr);
	    	
			URL url = new URL(urlStr);
	    	ucon = url.openConnection();
	    	
	    	// query DSS
	    	HttpURLConnection httpConnection = (HttpURLConnection) ucon;
	    	// Calling getResponseCode is what sends the request and waits for the server's reply.
	    	int responseCode = httpConnection.getResponseCode();
	    	Log.e(TAG, "responseCode: " + responseCode);
	    	
	    	// SUCCESS
	    	if (responseCode == 200) {
	    		// save settings file
	    		InputStream is = ucon.getInputStream();
			    BufferedInputStream bis = new BufferedInputStream(is);

			    ByteArrayBuffer baf = new ByteArrayBuffer(100);
			    boolean done = false;
			    while (!done) {
			    	int current = bis.read();
			    	if (current != -1)
			    		baf.append((byte)current);
			    	else done = true;
	        	}
			    bis.close();

	    		// An empty body of 0 bytes counts as unauthorized, just like the rejection
	    		// strings.
	    		if (baf.length() != 0) {
		    		// if authorized...
		    		String fc = new String(baf.toByteArray());
		    		// The whole body must match exactly; any other body, even a short one, is
		    		// saved as the new settings file.
		    		if (fc.equals("INVALID USER") || fc.equals("INVALID ACCOUNT")) {
			    		validSettings = false;
			    		return;
		    		}
		    		
	    			// write to /data/data
		    		String fileLocation = PATH + newSettingsFileStr;
		    		FileOutputStream fos = new FileOutputStream(fileLocation);
		    		fos.write(baf.toByteArray());
		    		fos.close();
		    		validSettings = true;
	    		} else {
	    			Log.e(TAG, "Downloaded document is empty.");
	    			validSettings = false;
	    		}
	    	} else {
	    		// let's try another DSS server
	    		Log.e(TAG, "Trying next DSS URL.");
	    		// Recurses to the next server while tryNextDssServer returns true; once it returns
	    		// false, validSettings keeps the true it was given in processSettings.
	    		if (SunnoFactory.getUser().tryNextDssServer())
	    			downloadSettings();
	    	}
	    } catch (IOException e) {
			Log.v(TAG, "Error: " + e);
			// let's try another DSS server
    		Log.e(TAG, "Trying next DSS URL.");
    		if (SunnoFactory.getUser().tryNextDssServer())
    			downloadSettings();
		}
	}
    
    public boolean isSettingsValid() {
    	return validSettings;
    }
    
    public void setInvalid() {
    	validSettings = false;
    }
    
	static String getSettingsFile() {
		return settingsFileStr;
	}
	
	static String getSettingsLocation() {
		return PATH + getSettingsFile();
	}
    
    private void setUrl() {
    	// query current User for URL
		urlStr = SunnoFactory.getUser().getDssServerUrl();
    }
    
    public void addSettingsListener(SettingsListener listener) {
		if (listener != null && !settingsListeners.contains(listener))
			settingsListeners.add(listener);
	}
	
	public void removeSettingsListener(SettingsListener listener) {
		if (listener != null && settingsListeners.size() != 0)
			settingsListeners.remove(listener);
	}
	
	public void removeAllSettingsListener() {
		Log.e(TAG, "Removing listener");
		if (settingsListeners.size() != 0)
		{
			// Removing while looping is allowed here because the loop walks the list's snapshot,
			// so every listener is visited once.
			for (SettingsListener settingListener : settingsListeners)
				settingsListeners.remove(settingListener);
		}
	}
	
	public void updateSettings() {
		// Listeners run on the caller's thread; RegisterActivity calls this from its main-thread
		// handler.
		for (SettingsListener settingListener : settingsListeners)
			settingListener.onSettingsChange();
	}
}
