/*
 * Holds one network share's settings and its connection state, and mounts or unmounts it by
 * building a mount or umount command line that is run as root through ShellExecuter. A colon in
 * the share path selects NFS, otherwise CIFS. Each mount or umount stores its result in
 * lastResult, which hasError reads. State is serialized with the settings, while lastResult is
 * transient and is null again after the list is restored.
 */
package ws.jalvoto.cifsmanager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * This class holds one CIFS/NFS share/mount
 * 
 * 
 */
public class CifsShare implements Serializable {
	
	/**
	 * Unknown is only the starting value; mount, umount or CifsShareList.refreshShareStates
	 * replace it.
	 */
	enum ConnectionState { Unknown, Disconnected, Connected };
	
	private static final long serialVersionUID = 1L;
	
	private String options = null;
	private String password = null;
	private String username = null;
	private String mountPoint = null;
	private String sharePath = null;
	private ConnectionState state = ConnectionState.Unknown;
		
	/**
	 * Transient, so a restored share has no result and hasError reports false until the next
	 * command runs.
	 */
	private transient ShellExecuter.Result lastResult;
	
	public CifsShare() {
	}
	
	public CifsShare(String sharePath) {
		this();
		this.sharePath = sharePath;
		// The text after the last slash, e.g. "server/music" gives "music"; a path without a slash
		// leaves the mount point null.
		this.mountPoint = sharePath.lastIndexOf('/') > -1 ? sharePath.substring(sharePath.lastIndexOf('/') + 1) : null;
	}
	
	public CifsShare(String sharePath, String mountPoint, String username, String password, String options) {
		this();
		this.sharePath = sharePath;
		this.mountPoint = mountPoint;
		this.username = username;
		this.password = password;
		this.options = options;
	}
	
    /**
     * Mount this share by executing the mount string
     *  
     * @see ws.jalvoto.cifsmanager.CifsShare#getMountCommandString()
     * 
     * @return result of the mount command
     * @throws InterruptedException
     * @throws IOException
     */
	public ShellExecuter.Result mount() throws IOException, InterruptedException {
		// The directory must exist before mount runs; the mkdirs outcome is not checked, so a
		// failure only surfaces through the mount exit value.
		probeMountPath();
		lastResult = ShellExecuter.ExecuteAsRoot(getMountCommandString());
		// Only exit value 0 changes the state; a failed mount keeps whatever state was there
		// before.
		if (lastResult.getExitValue() == 0)
			state = ConnectionState.Connected;
		return lastResult;
	}
	
	/**
	 * Unmount this share by executing the unmount string
	 * 
	 * @see ws.jalvoto.cifsmanager.CifsShare#getUnmountCommandString()
	 * 
	 * @return result of the unmount command
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public ShellExecuter.Result umount() throws IOException, InterruptedException {
		lastResult = ShellExecuter.ExecuteAsRoot(getUnmountCommandString());
		if (lastResult.getExitValue() == 0)
			state = ConnectionState.Disconnected;
		return lastResult;
	}

	/**
	 * Probe if the mount point exists and create otherwise
	 */
	void probeMountPath() {
		File mountPath = new File(mountPoint);
		if (!mountPath.exists())
			mountPath.mkdirs();
	}
	
	/**
	 * Put quotes around string
	 * 
	 * @param stringToQuote
	 * @return the quoted string
	 */
	String quote(String stringToQuote) {
		return ShellExecuter.getQuotedString(stringToQuote);
	}
	
	/**
	 * Generate the mount command string
	 * 
	 * @see ws.jalvoto.cifsmanager.CifsShare#getSharePath()
	 * @see ws.jalvoto.cifsmanager.CifsShare#getMountPoint()
	 * @see ws.jalvoto.cifsmanager.CifsShare#getOptions()
	 * 
	 * @return the mount command string
	 */
	String getMountCommandString() {
		String command = "mount";
		// The password is added only together with a username, and options are appended unquoted;
		// e.g. user "bob", password "pw", options "ro" give "-o username=<bob>,password=<pw>,ro".
		if (username != null && username.length() > 0) {
			command += " -o username=" + quote(username);
			if (password != null && password.length() > 0)
				command += ",password=" + quote(password);
			if (options != null && options.length() > 0)
				command += "," + options;
		} else if (options != null && options.length() > 0)
			command += " -o " + options;
		// A colon means the host:path form, so the path is used as is for NFS; otherwise "//" is
		// prepended, e.g. "server/share" becomes "//server/share".
		if (!sharePath.contains(":"))
			command += " -t cifs " + quote("//" + sharePath) + " " + quote(mountPoint);
		else
			command += " -t nfs " + quote(sharePath) + " " + quote(mountPoint);
		return command;
	}
	
	/**
	 * Generate the unmount command string
	 * 
	 * @see ws.jalvoto.cifsmanager.CifsShare#getMountPoint()
	 * 
	 * @return the unmount command string
	 */
	String getUnmountCommandString() {
		return "umount " + quote(mountPoint);
	}
	
	/**
	 * @return if last invocation have had an error
	 */
	public Boolean hasError() {
		// True only when a command has run and its exit value was non-zero; no result at all
		// counts as no error.
		if (lastResult != null && lastResult.getExitValue() != 0)
			return true;
		return false;
	}
	
	// Getter and setter
	
	public String getSharePath() {
		return sharePath;
	}

	public void setSharePath(String sharePath) {
		this.sharePath = sharePath;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ConnectionState getState() {
		return state;
	}

	public void setState(ConnectionState state) {
		this.state = state;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public ShellExecuter.Result getLastResult() {
		return lastResult;
	}
	
}
