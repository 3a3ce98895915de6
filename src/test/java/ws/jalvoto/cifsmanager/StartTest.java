/*
 * Tests startup. They check that the saved list comes back as one row per share and that onCreate
 * moves old mount points under /mnt/cifs. They also check that every resource name in R still maps
 * back to its own id.
 */
package ws.jalvoto.cifsmanager;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startRestoresTheListAndShowsOneRowPerShare() throws Exception {
		start(share("srv/music", "music"), share("srv:/export", "export"));
		String shown = "";
		for (int i = 0; i < main.getListView().getChildCount(); i++)
			shown += ((TextView) row(i).findViewById(R.id.toptext)).getText() + " "
					+ ((TextView) row(i).findViewById(R.id.bottomtext)).getText() + "\n";
		// Printing the rows leaves a readable record in the test output.
		System.out.print(shown);
		String cache = app.getCacheDir().toString();
		// Each row shows the share path, then the mount point, in list order.
		assertEquals("srv/music " + cache + "/music\nsrv:/export " + cache + "/export\n", shown);
	}

	@Test
	public void startMovesTheMountPointsOfTheOldListToMntCifs() throws Exception {
		String old = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cifs";
		CifsShareList list = CifsShareList.getSingleton();
		list.clear();
		list.add(new CifsShare("srv/a", old + "/a", "", "", ""));
		list.add(new CifsShare("srv/b", "/sdcard/cifs/b", "", "", ""));
		list.add(new CifsShare("srv/c", "/data/c", "", "", ""));
		// This save takes no context, and the private file is deleted right after, so onCreate can
		// only find the list in the form written without a context.
		CifsShareList.saveSingleton();
		app.deleteFile("cifsshares.dat");

		app.onCreate();

		CifsShareList.restoreSingleton(app);
		list = CifsShareList.getSingleton();
		// Mount points under the external storage cifs folder or /sdcard/cifs move to /mnt/cifs,
		// keeping their last segment; other paths stay as they are.
		assertEquals("/mnt/cifs/a", list.get(0).getMountPoint());
		assertEquals("/mnt/cifs/b", list.get(1).getMountPoint());
		assertEquals("/data/c", list.get(2).getMountPoint());
	}

	@Test
	public void everyNameInRKeepsItsId() throws Exception {
		// Every nested R class is walked by reflection, and each constant's id must resolve back
		// to the same type and entry name.
		for (Class<?> type : R.class.getClasses())
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				assertEquals(type.getSimpleName() + "/" + field.getName(),
						app.getResources().getResourceTypeName(id) + "/" + app.getResources().getResourceEntryName(id));
			}
	}
}
