/*
 * Shows the app's preference screen and copies the stored values into static fields used by the
 * rest of the app. initPreferences loads all four fields from the default SharedPreferences; until
 * it is called they hold Java defaults. While the screen is visible, a change listener refreshes
 * the matching field and, for the module settings, reloads the kernel module on a background
 * thread. LoadCifsModule and SetupDefaultMountRoot send root shell commands through ShellExecuter.
 */
package ws.jalvoto.cifsmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	EditTextPreference etpMountPathPrefix;
	EditTextPreference etpCifsModulePath;
	
    public static final String KEY_MOUNT_POINT_PREFIX = "pr_mount_point_prefix";
    public static final String KEY_LOAD_MODULE = "pr_module_load";
    public static final String KEY_LOAD_MODULE_INSMOD = "pr_module_load_insmod";
    public static final String KEY_LOAD_MODULE_PATH = "pr_module_load_path";
    
    static boolean LoadModule;
    static boolean LoadModuleInsmod;
    static String LoadModulePath;
    static String MountPointPrefix;
	
	static void initPreferences(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		MountPointPrefix = sp.getString(KEY_MOUNT_POINT_PREFIX, 
				context.getString(R.string.pr_mount_point_prefix_default));
		
		// Boolean defaults are stored as string resources and compared case-sensitively, so only
		// exactly "true" gives true; "True" gives false.
		LoadModule = sp.getBoolean(KEY_LOAD_MODULE, 
				context.getString(R.string.pr_module_load_default).equals("true"));
		
		LoadModuleInsmod = sp.getBoolean(KEY_LOAD_MODULE_INSMOD, 
				context.getString(R.string.pr_module_load_insmod_default).equals("true"));
		
		LoadModulePath = sp.getString(KEY_LOAD_MODULE_PATH, 
				context.getString(R.string.pr_module_load_path_default));		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		// Get the custom preference
        etpMountPathPrefix = (EditTextPreference) getPreferenceScreen()
        		.findPreference(KEY_MOUNT_POINT_PREFIX);
        etpCifsModulePath = (EditTextPreference) getPreferenceScreen()
                .findPreference(KEY_LOAD_MODULE_PATH);
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
        // Set up a listener whenever a key changes
		SharedPreferences sp = getPreferenceScreen()
				.getSharedPreferences();
		etpCifsModulePath.setSummary(
				sp.getString(KEY_LOAD_MODULE_PATH, "/system/lib/modules/cifs.ko"));
        // Registered here and removed in onPause, so changes are only tracked while this screen is
        // in the foreground.
        sp.registerOnSharedPreferenceChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if (key.equals(KEY_MOUNT_POINT_PREFIX)) // mount point changed
		{
			MountPointPrefix = sharedPreferences.getString(KEY_MOUNT_POINT_PREFIX, 
					getString(R.string.pr_mount_point_prefix_default));
		}
		else if (key.equals(KEY_LOAD_MODULE)) // enable kernel module
		{
			LoadModule = sharedPreferences.getBoolean(KEY_LOAD_MODULE, 
					getString(R.string.pr_module_load_default).equals("true"));
			// Only switching loading on triggers a reload; switching it off leaves the loaded
			// module in place.
			if (LoadModule)
				ReloadCifsModule();
		}
		else if (key.equals(KEY_LOAD_MODULE_INSMOD))
		{
			LoadModuleInsmod = sharedPreferences.getBoolean(KEY_LOAD_MODULE_INSMOD, 
					getString(R.string.pr_module_load_insmod_default).equals("true"));
			if (LoadModuleInsmod)
				ReloadCifsModule();
		}
		else if (key.equals(KEY_LOAD_MODULE_PATH))
		{
			LoadModulePath = sharedPreferences.getString(KEY_LOAD_MODULE_PATH, 
					getString(R.string.pr_module_load_path_default));
			// The summary shows the new path, and the reload has no effect unless module loading
			// is enabled.
			etpCifsModulePath.setSummary(LoadModulePath);
			ReloadCifsModule();
		}
	}
	
	/**
	 * Runs LoadCifsModule(true) on its own thread, so the screen does not wait for the root shell.
	 */
	static void ReloadCifsModule()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				LoadCifsModule(true);
			}
		};
		t.start();
	}
	
	/**
	 * Synchronized on the class, so overlapping reloads from several threads run one after
	 * another.
	 */
	public synchronized static void LoadCifsModule(boolean unloadFirst)
	{
		// Does nothing when module loading is off, whatever the other settings are.
		if (!LoadModule) return;
		
		ArrayList<String> commands = new ArrayList<String>(2);
		if (unloadFirst)
			commands.add("rmmod cifs");
		String loadCommand = "modprobe cifs";
		// With insmod the configured file path is loaded, quoted so spaces or quotes in the path
		// stay one argument; otherwise modprobe finds the module by name.
		if (LoadModuleInsmod)
			loadCommand = "insmod "+ShellExecuter.getQuotedString(LoadModulePath);
		
		try
		{
			commands.add(loadCommand);
			ShellExecuter.ExecuteAsRoot(commands);
		}
		catch (Exception e)
		{
			// Failures are only logged, and the shell's exit code is ignored.
			e.printStackTrace();
		}
	}
	
	public synchronized static void SetupDefaultMountRoot()
	{
		// the default mount root for mount points is otherwise hidden by
		//   the android boot process
		File defaultMountRoot = new File("/mnt/cifs");
		// Runs only when /mnt/cifs is missing; the root filesystem is remounted read-write first
		// so the directories can be created.
		if (!defaultMountRoot.exists())
		{
			String[] commands = new String[]{
					"mount -o remount,rw,relatime -t rootfs rootfs /",
					"mkdir /mnt", 
					"chmod 775 /mnt",
					"mkdir /mnt/cifs",
					"chmod 777 /mnt/cifs"};
			
			try
			{
				ShellExecuter.ExecuteAsRoot(Arrays.asList(commands));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
