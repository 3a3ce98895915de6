/*
 * Base class for the Robolectric tests. It points the app at a device directory through
 * CIFS_DEVICE_DIR and empties that directory's mount table and root-shell log before each test.
 * start seeds and saves the share list, reruns the application's onCreate and brings MainActivity
 * up, and the tests then act through rows, icons and context menus. idle, finishWork and
 * awaitDeviceLog keep the main looper and worker threads in step with the assertions.
 */
package ws.jalvoto.cifsmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its host does, with the device stand-in of stubs/ on the PATH, and drives the
 * share list as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * new File(null) throws NullPointerException, so the class fails to load if CIFS_DEVICE_DIR is
	 * unset.
	 */
	static final File DEVICE = new File(System.getenv("CIFS_DEVICE_DIR"));

	ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity main;

	/**
	 * Deleting both files gives each test an empty mount table and log, so mounts made by an
	 * earlier test never show up as Connected.
	 */
	@Before
	public void clearDevice() {
		new File(DEVICE, "mounts").delete();
		new File(DEVICE, "su.log").delete();
	}

	/**
	 * Saves the shares to the private file, starts the app and shows the share list
	 */
	MainActivity start(CifsShare... shares) throws Exception {
		CifsShareList list = CifsShareList.getSingleton();
		// The singleton outlives a single test, so it is cleared before the new shares are added.
		list.clear();
		Collections.addAll(list, shares);
		// The list is saved before onCreate so the app reads exactly these shares when it starts.
		CifsShareList.saveSingleton(app);
		app.onCreate();
		// setup() runs create, start and resume in that order.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Runs work posted to the main looper during startup, such as the first reading of the
		// mount table, before any asserts.
		idle();
		return main;
	}

	CifsShare share(String sharePath, String name) {
		// The mount point sits under the cache directory, which the test process can write; the
		// three other fields are left empty.
		return new CifsShare(sharePath, app.getCacheDir() + "/" + name, "", "", "");
	}

	/**
	 * Mounts a share behind the app's back
	 */
	void mountOnDevice(CifsShare share) throws Exception {
		// The mount point is probed before the mount command is sent through the root shell.
		share.probeMountPath();
		ShellExecuter.ExecuteAsRoot(share.getMountCommandString());
	}

	String deviceLog() throws Exception {
		File log = new File(DEVICE, "su.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	/**
	 * Waits up to five seconds for lines that a worker thread sends through su
	 */
	void awaitDeviceLog(String lines) throws Exception {
		// 500 tries with 10 ms sleeps give about five seconds.
		for (int i = 0; i < 500 && !deviceLog().contains(lines); i++)
			Thread.sleep(10);
		// Checking again after the loop turns a timeout into an assertion failure.
		assertTrue(deviceLog().contains(lines));
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until every worker thread has reported back through messageHandler
	 */
	void finishWork() throws InterruptedException {
		// There is no timeout here, so a test hangs if busyCounter never drops to zero.
		while (main.busyCounter > 0) {
			Thread.sleep(10);
			// Idling the main looper lets messageHandler process the workers' messages, which
			// lowers busyCounter.
			idle();
		}
	}

	View row(int position) {
		// getChildAt indexes the laid-out rows, so position matches list order only while every
		// row is on screen.
		return main.getListView().getChildAt(position);
	}

	int icon(View row) {
		// Gives the drawable's resource id so that tests compare connection icons by id.
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Long-presses a row and returns the dialog of its context menu
	 */
	AlertDialog contextMenu(int position) {
		main.getListView().showContextMenuForChild(row(position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	MenuItem item(AlertDialog contextMenu, int index) {
		// index follows menu order: 0 mount or unmount, 1 open, 2 edit, 3 delete.
		return (MenuItem) contextMenu.getListView().getAdapter().getItem(index);
	}
}
