/*
 * Tests adding, editing and deleting shares, the settings screen, About and Quit. Robolectric does
 * not pass results between activities, so openEditor builds CifsShareActivity from the intent
 * MainActivity started. save clicks Save and passes the editor's result code back to MainActivity
 * through receiveResult. Persistence is checked by reloading the singleton from the private file
 * with restoreSingleton.
 */
package ws.jalvoto.cifsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareEditingTest extends AppTest {

	/**
	 * The started intent is kept so that save can return the result against the same request.
	 */
	IntentForResult editorIntent;
	CifsShareActivity editor;

	CifsShareActivity openEditor() {
		editorIntent = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CifsShareActivity.class.getName(), editorIntent.intent.getComponent().getClassName());
		editor = Robolectric.buildActivity(CifsShareActivity.class, editorIntent.intent).setup().get();
		return editor;
	}

	EditText field(int id) {
		return (EditText) editor.findViewById(id);
	}

	void save() {
		editor.findViewById(R.id.bt_save_share).performClick();
		// The result is delivered by hand, then idle lets MainActivity refresh the list.
		shadowOf(main).receiveResult(editorIntent.intent, shadowOf(editor).getResultCode(), null);
		idle();
	}

	/**
	 * Types a share path and moves on to the mount point
	 */
	void enterSharePath(String sharePath) {
		// Focus has to leave the path field before a mount point is suggested, so the field is
		// focused first and focus then moves on.
		field(R.id.et_share_path).requestFocus();
		field(R.id.et_share_path).setText(sharePath);
		field(R.id.et_share_mountpoint).requestFocus();
	}

	@Test
	public void menuAndButtonAddAShare() throws Exception {
		start();
		shadowOf(main).clickMenuItem(R.id.menu_add_share);
		openEditor();
		// Backing out returns a result that must not add a share.
		editor.onBackPressed();
		shadowOf(main).receiveResult(editorIntent.intent, shadowOf(editor).getResultCode(), null);
		assertTrue(CifsShareList.getSingleton().isEmpty());

		((ViewGroup) main.getListView().getParent()).getChildAt(1).performClick();
		openEditor();
		enterSharePath("srv:/music");
		field(R.id.et_share_username).setText("me");
		save();
		assertEquals(1, main.getListView().getChildCount());
		// Reloading from the file proves that the username was saved, not just kept in memory.
		CifsShareList.restoreSingleton(app);
		assertEquals("me", CifsShareList.getSingleton().get(0).getUsername());
	}

	@Test
	public void theEditorSavesOnlyFilledSharesAndSuggestsAnEmptyMountPoint() throws Exception {
		start();
		main.onAddShareButtonClick(null);
		openEditor();
		// An empty editor cannot be saved.
		assertFalse(editor.findViewById(R.id.bt_save_share).isEnabled());
		enterSharePath("srv/music");
		// The suggestion is the default prefix /mnt/cifs plus the last segment of the share path:
		// srv/music gives /mnt/cifs/music.
		assertEquals("/mnt/cifs/music", field(R.id.et_share_mountpoint).getText().toString());
		assertTrue(editor.findViewById(R.id.bt_save_share).isEnabled());

		field(R.id.et_share_mountpoint).setText("");
		// Clearing the mount point disables Save again.
		assertFalse(editor.findViewById(R.id.bt_save_share).isEnabled());
		field(R.id.et_share_mountpoint).setText("/data/music");
		enterSharePath("srv/video");
		// A filled mount point is never overwritten by a new suggestion.
		assertEquals("/data/music", field(R.id.et_share_mountpoint).getText().toString());
	}

	@Test
	public void editChangesTheShareAndSavesTheList() throws Exception {
		start(share("srv/music", "music"));
		// Item 2 is Edit.
		shadowOf(contextMenu(0)).clickOnItem(2);
		// The editor's action carries the list position of the share, here 0.
		assertEquals("0", openEditor().getIntent().getAction());
		assertEquals("srv/music", field(R.id.et_share_path).getText().toString());
		field(R.id.et_share_path).setText("srv/video");
		save();
		CifsShareList.restoreSingleton(app);
		assertEquals("srv/video", CifsShareList.getSingleton().get(0).getSharePath());
	}

	@Test
	public void deleteAsksAndRemovesTheShareOnOk() throws Exception {
		start(share("srv/music", "music"));
		// Item 3 is Delete, which asks for confirmation first.
		shadowOf(contextMenu(0)).clickOnItem(3);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_delete_share), shadowOf(question).getTitle());
		// Cancel leaves the share in the list.
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, CifsShareList.getSingleton().size());

		shadowOf(contextMenu(0)).clickOnItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Reloading shows that the deletion was also written to the file.
		CifsShareList.restoreSingleton(app);
		assertTrue(CifsShareList.getSingleton().isEmpty());
	}

	@Test
	public void settingsChangeThePrefixAndReloadTheModule() throws Exception {
		start();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		EditTextPreference path = (EditTextPreference) settings.findPreference(Preferences.KEY_LOAD_MODULE_PATH);
		// The summary shows the default module path.
		assertEquals("/system/lib/modules/cifs.ko", path.getSummary());

		path.setText("/data/cifs.ko");
		assertEquals("/data/cifs.ko", path.getSummary());
		// Changing only the path must not reload the module.
		assertFalse(deviceLog().contains("rmmod"));
		// while an earlier load still waits for its root shell, the screen goes on
		final CountDownLatch loading = new CountDownLatch(1), rootShellDone = new CountDownLatch(1);
		// This thread holds the Preferences.class monitor the way an earlier module load does
		// while it waits for its root shell.
		Thread earlierLoad = new Thread() {
			public void run() {
				synchronized (Preferences.class) {
					loading.countDown();
					try { rootShellDone.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				}
			}
		};
		earlierLoad.start();
		loading.await();
		((CheckBoxPreference) settings.findPreference(Preferences.KEY_LOAD_MODULE)).setChecked(true);
		// The checkbox call returned while the monitor was still held, so the reload does not
		// block the UI thread and waits on another thread instead.
		assertTrue(earlierLoad.isAlive());
		rootShellDone.countDown();
		// Once the monitor is freed, the module is unloaded and then loaded with modprobe.
		awaitDeviceLog("rmmod cifs\nmodprobe cifs\n");
		((CheckBoxPreference) settings.findPreference(Preferences.KEY_LOAD_MODULE_INSMOD)).setChecked(true);
		// With insmod chosen, the quoted custom path is loaded instead.
		awaitDeviceLog("rmmod cifs\ninsmod '/data/cifs.ko'\n");

		((EditTextPreference) settings.findPreference(Preferences.KEY_MOUNT_POINT_PREFIX)).setText("/media");
		main.onAddShareButtonClick(null);
		openEditor();
		enterSharePath("srv/music");
		// The new prefix replaces /mnt/cifs in the suggested mount point.
		assertEquals("/media/music", field(R.id.et_share_mountpoint).getText().toString());
	}

	@Test
	public void aboutShowsTheAppAndOpensTheChangelog() throws Exception {
		start();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.app_name), shadowOf(about).getTitle());
		assertEquals(main.getString(R.string.copyright), shadowOf(about).getMessage());
		// The neutral button opens the changelog address in a viewer.
		about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent changelog = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, changelog.getAction());
		assertEquals(main.getString(R.string.changelog_uri), changelog.getDataString());
	}

	@Test
	public void quitFinishesTheList() throws Exception {
		start();
		shadowOf(main).clickMenuItem(R.id.menu_quit);
		assertTrue(main.isFinishing());
	}
}
