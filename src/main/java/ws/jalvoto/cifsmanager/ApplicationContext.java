/*
 * Sets up preferences and the CIFS module at process start, then loads the saved share list. The
 * copy in private app storage wins; only when it is missing is the old external-storage file read.
 * In that case the mount points of the old list are moved and the list is written into private
 * storage. Any failure while restoring is only printed.
 */
package ws.jalvoto.cifsmanager;

import android.app.Application;

public class ApplicationContext extends Application {

	/**
	 * Initialize Preferences.
	 * Initialize CIFS module.
	 * Restore prior state.
	 *
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Preferences.initPreferences(this.getBaseContext());
		Preferences.LoadCifsModule(false);

		Preferences.SetupDefaultMountRoot();
		try {
			if (! CifsShareList.restoreSingleton(getApplicationContext()))
				if (CifsShareList.restoreSingleton()) {
					// Converting from old file to new in private dir
					CifsShareList.getSingleton().fixMountPoints();
					CifsShareList.saveSingleton(getApplicationContext());
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	

}
