/*
 * Tests mounting, unmounting and opening shares through the share list against the device
 * directory. Each test mounts through the UI or mounts behind the app's back with mountOnDevice,
 * then waits with finishWork or idle. It then checks the row icon, the latest toast, the enabled
 * context-menu items or the mount table. The last test calls ShellExecuter.ProbePath directly.
 */
package ws.jalvoto.cifsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MountTest extends AppTest {

	@Test
	public void tapMountsAShareAndTheContextMenuUnmountsIt() throws Exception {
		start(share("srv/music", "music"));
		// A tap on an unmounted share starts a mount on a worker thread, so finishWork must run
		// before the icon changes.
		main.getListView().performItemClick(row(0), 0, 0);
		finishWork();
		assertEquals(android.R.drawable.presence_online, icon(row(0)));
		assertEquals(main.getString(R.string.mount_success), ShadowToast.getTextOfLatestToast());

		AlertDialog menu = contextMenu(0);
		assertEquals(main.getString(R.string.cs_cm_umount_share), item(menu, 0).getTitle());
		shadowOf(menu).clickOnItem(0);
		finishWork();
		assertEquals(android.R.drawable.presence_offline, icon(row(0)));
		assertEquals(main.getString(R.string.unmount_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusedMountShowsTheErrorAndTheShellsText() throws Exception {
		// A share path without a share name is refused by mount, which leaves the row busy.
		start(share("srv", "bad"));
		shadowOf(contextMenu(0)).clickOnItem(0);
		finishWork();
		assertEquals(android.R.drawable.presence_busy, icon(row(0)));
		// The toast is the app's error string, a newline and the shell's own message.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.mount_error) + "\nmount: //srv: "));
	}

	@Test
	public void theContextMenuOffersWhatTheStateAllows() throws Exception {
		start(share("srv/music", "music"), share("srv/video", "video"));
		// The tap starts a mount that has not finished yet, so while it runs every item except
		// item 0 is disabled on the other row as well.
		main.getListView().performItemClick(row(0), 0, 0);
		AlertDialog menu = contextMenu(1);
		assertFalse(item(menu, 1).isEnabled() || item(menu, 2).isEnabled() || item(menu, 3).isEnabled());
		finishWork();

		menu = contextMenu(0);
		// A mounted share can be opened but neither edited nor deleted.
		assertTrue(item(menu, 1).isEnabled());
		assertFalse(item(menu, 2).isEnabled() || item(menu, 3).isEnabled());
		menu = contextMenu(1);
		// An unmounted share can be edited and deleted but not opened.
		assertFalse(item(menu, 1).isEnabled());
		assertTrue(item(menu, 2).isEnabled() && item(menu, 3).isEnabled());
	}

	@Test
	public void aMountedShareOpensInAFileManager() throws Exception {
		CifsShare music = share("srv/music", "music");
		// Mounting before start means the first reading of the mount table shows the share as
		// connected, so the tap opens it instead of mounting it.
		mountOnDevice(music);
		start(music);
		main.getListView().performItemClick(row(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(new File(music.getMountPoint())), intent.getData());
		// A fixed file manager package is targeted.
		assertEquals("com.estrongs.android.pop", intent.getComponent().getPackageName());

		// With checkActivities on, an intent that no activity resolves throws, so Open falls back
		// to the no-file-manager toast.
		shadowOf(app).checkActivities(true);
		shadowOf(contextMenu(0)).clickOnItem(1);
		assertEquals(main.getString(R.string.alert_no_file_manager), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resumeReadsTheMountTableForCifsAndNfs() throws Exception {
		// A tab in the mount point checks that a name with whitespace is still matched in the
		// mount table; the host:/path form checks NFS entries.
		CifsShare tab = share("srv/music", "tab\tname"), nfs = share("srv:/export", "export");
		mountOnDevice(tab);
		mountOnDevice(nfs);
		start(tab, nfs);
		assertEquals(android.R.drawable.presence_online, icon(row(0)));
		assertEquals(android.R.drawable.presence_online, icon(row(1)));

		// Unmounting outside the app and then pausing and resuming shows that onResume reads the
		// mount table again.
		ShellExecuter.ExecuteAsRoot(nfs.getUnmountCommandString());
		controller.pause().resume();
		idle();
		assertEquals(android.R.drawable.presence_offline, icon(row(1)));
	}

	@Test
	public void unmountAllUnmountsEveryMountedShare() throws Exception {
		CifsShare music = share("srv/music", "music"), nfs = share("srv:/export", "export");
		mountOnDevice(music);
		mountOnDevice(nfs);
		// The third share is never mounted, so unmount all has to skip it.
		start(music, nfs, share("srv/video", "video"));
		shadowOf(main).clickMenuItem(R.id.menu_unmount_all);
		finishWork();
		assertEquals(main.getString(R.string.unmount_all_success), ShadowToast.getTextOfLatestToast());
		// An empty mounts file means both the CIFS and the NFS mount were removed.
		assertEquals(0, new File(DEVICE, "mounts").length());
		for (CifsShare share : CifsShareList.getSingleton())
			assertEquals(CifsShare.ConnectionState.Disconnected, share.getState());

		// With nothing left mounted, a second run reports the empty case.
		shadowOf(main).clickMenuItem(R.id.menu_unmount_all);
		finishWork();
		assertEquals(main.getString(R.string.unmount_all_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void probePathCreatesTheMissingFolders() throws Exception {
		// The apostrophe checks that the path is quoted safely for the shell.
		String path = app.getCacheDir() + "/new/it's";
		assertEquals(0, ShellExecuter.ProbePath(path));
		assertTrue(new File(path).isDirectory());

		File file = new File(app.getCacheDir(), "file");
		file.createNewFile();
		// A path below a regular file cannot be created, so ProbePath returns nonzero.
		assertNotEquals(0, ShellExecuter.ProbePath(file + "/sub"));
	}
}
