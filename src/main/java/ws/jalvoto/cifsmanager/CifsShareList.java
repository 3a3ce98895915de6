/*
 * Keeps the app's single list of shares as a lazily created static singleton. It saves and loads
 * the list by Java serialization, either to a file under external storage or to the app's private
 * files. It also updates each share's state from the kernel mount table. The restore methods
 * replace the singleton, or null it when the file is missing, so a later getSingleton then yields
 * a fresh empty list. Static methods and the state-changing methods synchronize on their lock;
 * fixMountPoints does not.
 */
package ws.jalvoto.cifsmanager;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * List of shares/mounts.<br>
 * <br>
 * Singleton class which can be loaded/stored to file.<br>
 * <br>
 * The default storage path will be &lt;external storage&gt;/cifs/cifsshares.dat<br>
 * <br>
 * 
 * 
 */
public class CifsShareList extends ArrayList<CifsShare> implements
		Serializable {

	private static final long serialVersionUID = 1L;
	private static CifsShareList singleton = null;
	/**
	 * Computed once when the class loads, from the external storage directory at that moment.
	 */
	private static transient String configPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cifs";

	/**
	 * Get singleton instance
	 * @return instance
	 */
	public static synchronized CifsShareList getSingleton() {
		if (singleton == null)
			singleton = new CifsShareList();
		return singleton;
	}

	/**
	 * Write singleton instance to default file.<br>
	 * <br>
	 * var configPath
	 * 
	 * @throws IOException
	 */
	public static synchronized void saveSingleton() throws IOException {
		// Create base path
		File configDir = new File(configPath);
		// The mkdirs result is ignored; if the directory cannot be made, opening the output stream
		// throws instead.
		configDir.mkdirs();
		// Create the stream
		ObjectOutputStream oout = new ObjectOutputStream(new FileOutputStream(new File(
				configPath + "/cifsshares.dat")));
		try {
			// Writes the singleton as it stands, so if getSingleton was never called a null list
			// is written.
			oout.writeObject(singleton);
		} finally {
			oout.close();
		}
	}

	public static synchronized void saveSingleton(Context context) throws IOException {
		// MODE_PRIVATE replaces any earlier file of the same name in the app's private files
		// directory.
		ObjectOutputStream oout = new ObjectOutputStream(context.openFileOutput("cifsshares.dat", Context.MODE_PRIVATE));
		try {
			oout.writeObject(singleton);
		} finally {
			oout.close();
		}
	}
	
	
	/**
	 * Load singleton from default file.<br>
	 * <br>
	 * Overwrite singleton from file.<br>
	 * <br>
	 * var configPath
	 * 
	 * @return success
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static synchronized boolean restoreSingleton() throws IOException, ClassNotFoundException {
		Boolean loaded = false;
		// Create the stream
		ObjectInputStream oin;
		try {
			oin = new ObjectInputStream(new FileInputStream(new File(
					configPath + "/cifsshares.dat")));
			try {
				// A corrupt file or a wrong type throws out of this method and leaves the current
				// singleton untouched.
				singleton = (CifsShareList) oin.readObject();
			} finally {
				oin.close();
			}
			loaded = true;
		} catch (FileNotFoundException e) {
			// A missing file clears the singleton and returns false, so the next getSingleton
			// builds an empty list.
			singleton = null;
		}
		return loaded;
	}

	public static synchronized boolean restoreSingleton(Context context) throws IOException, ClassNotFoundException {
		Boolean loaded = false;
		// Create the stream
		ObjectInputStream oin;
		try {
			oin = new ObjectInputStream(context.openFileInput("cifsshares.dat"));
			try {
				singleton = (CifsShareList) oin.readObject();
			} finally {
				oin.close();
			}
			loaded = true;
		} catch (FileNotFoundException e) {
			singleton = null;
		}
		return loaded;
	}
	
	/**
	 * Get the mounts from system.<br>
	 * <br>
	 * Updates the internal status information.
	 * 
	 * @return true if updated
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public synchronized Boolean refreshShareStates() throws IOException,
			InterruptedException {
		if (this.isEmpty())
			return false;
		// Reads the mount table without root; each line holds device, mount point, type and
		// options separated by spaces.
		ShellExecuter.Result result = ShellExecuter.Execute("cat /proc/mounts");
		if (result == null)
			return false;
		CifsShare.ConnectionState[] states = new CifsShare.ConnectionState[this.size()];
		// Every share starts as Disconnected and is raised to Connected only if a cifs or nfs line
		// matches its mount point.
		for (int i = 0; i < states.length; ++i) {
			states[i] = CifsShare.ConnectionState.Disconnected;
		}
		String[] mounts = result.getOutput().split("\n");
		for (String mount : mounts) {
			// Spaces inside paths appear as escape sequences in this file, so splitting on spaces
			// keeps the columns aligned.
			String[] props = mount.split(" ");
			if (props[2].equals("cifs") || props[2].equals("nfs")) {
				// Decode octal escapes used in /proc/mounts, the backslash last
				if (props[1].contains("\\")) {
					// Because the backslash is decoded last, a mount point written as "\134040"
					// ends as the literal "\040" rather than a space.
					props[1] = props[1].replaceAll("\\\\040", " ");
					props[1] = props[1].replaceAll("\\\\011", "\t");
					props[1] = props[1].replaceAll("\\\\012", "\n");
					props[1] = props[1].replaceAll("\\\\134", "\\\\");
				}
				for (int i = 0; i < this.size(); ++i) {
					// The comparison is exact, so a stored mount point with a trailing slash or
					// another spelling of the path stays Disconnected. Several shares with the
					// same mount point are all marked Connected.
					if (this.get(i).getMountPoint().equals(props[1]))
						states[i] = CifsShare.ConnectionState.Connected;
				}
			}
		}
		Integer updates = 0;
		for (int i = 0; i < this.size(); ++i) {
			// Only changed states are counted, so a move from Unknown to Disconnected also makes
			// this return true.
			if (!this.get(i).getState().equals(states[i])) {
				this.get(i).setState(states[i]);
				++updates;
			}
		}
		return (updates > 0);
	}

	/**
	 * Try to unmount all mounted shares / mount points.<br>
	 * <br>
	 * After disconnect a refresh of the status is performed.<br>
	 * 
	 * @return result of the unmount commands, or null if nothing was mounted
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public synchronized ShellExecuter.Result unmountAll() throws IOException,
			InterruptedException {
		if (this.isEmpty())
			return null;
		ArrayList<String> commands = new ArrayList<String>();
		for (CifsShare share : this) {
			// Relies on the state as last recorded, so shares whose state is stale are skipped or
			// attempted accordingly.
			if (share.getState() == CifsShare.ConnectionState.Connected)
				commands.add(share.getUnmountCommandString());
		}
		if (commands.size() == 0)
			return null;
		// All umount commands run in one root invocation and yield a single combined result.
		ShellExecuter.Result result = ShellExecuter.ExecuteAsRoot(commands);
		// Re-reading the mount table sets each state from what is actually still mounted, whatever
		// the combined result says.
		this.refreshShareStates();
		return result;
	}

	/**
	 * Move mount points located below the external storage cifs directory
	 * to /mnt/cifs.
	 * 
	 */
	public void fixMountPoints() {
		// Both the resolved external storage path and the /sdcard form are rewritten, e.g.
		// "/sdcard/cifs/music" becomes "/mnt/cifs/music". Only the prefix is tested, but replace
		// swaps every occurrence.
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cifs";
		String sdcardLink = "/sdcard/cifs";
		for (CifsShare share : this) {
			if (share.getMountPoint().startsWith(sdcardPath)) {
				share.setMountPoint(share.getMountPoint().replace(sdcardPath, "/mnt/cifs"));
			} else if (share.getMountPoint().startsWith(sdcardLink)) {
				share.setMountPoint(share.getMountPoint().replace(sdcardLink, "/mnt/cifs"));
			}
		}
	}
}
