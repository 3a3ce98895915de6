/*
 * Shows the shared CifsShareList singleton as a list of CIFS shares and mounts, unmounts or opens
 * them. Mount and unmount work runs on short-lived background threads. Each thread reports back
 * with one Message to messageHandler, which runs on the UI thread, updates the row icon and shows
 * a toast. busyCounter counts jobs still running; it drives the title-bar progress spinner and
 * disables edit and delete in the context menu. Shares are added or edited in CifsShareActivity
 * under request code 0, and the list is saved again when that activity returns.
 */
package ws.jalvoto.cifsmanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import ws.jalvoto.cifsmanager.CifsShare.ConnectionState;

public class MainActivity extends ListActivity {

	
	CifsShareListAdapter listAdapter;
	
	/**
	 * Number of background jobs started but not yet reported; it is only read and written on the
	 * UI thread.
	 */
	int busyCounter=0;
	
	/**
	 * The message codes below are msg.what values; msg.obj is Object[]{row view, share} for mount
	 * and unmount, a possibly null Result for unmount-all, and an Exception for
	 * EXCEPTION_IN_THREAD.
	 */
	private final static int EXCEPTION_IN_THREAD = -1;
	private final static int MOUNT_FINISHED = 0;
	private final static int UNMOUNT_FINISHED = 1;
	private final static int UNMOUNT_ALL_FINISHED = 2;
	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * UI thread's looper and may touch views.
	 */
	Handler messageHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg)
		{
			// Every message ends one job, whatever its kind; for example, after two mounts start
			// the counter is 2, and the spinner stays on after the first reply because 1 > 0.
			if (busyCounter>0) busyCounter--;
			setProgressBarIndeterminateVisibility(busyCounter>0);
			switch(msg.what)
			{
			case MOUNT_FINISHED:
				{
					View v = (View)((Object[])msg.obj)[0];
					CifsShare s = (CifsShare)((Object[])msg.obj)[1];
					ImageView icon = (ImageView)v.findViewById(R.id.icon);
					if (!s.hasError())
					{
						icon.setImageResource(android.R.drawable.presence_online);
						Toast.makeText(MainActivity.this, getString(R.string.mount_success), Toast.LENGTH_LONG).show();
					}
					else 
					{
						icon.setImageResource(android.R.drawable.presence_busy);
						Toast.makeText(MainActivity.this, 
								getString(R.string.mount_error)+"\n"+
								s.getLastResult().getError(), 
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case UNMOUNT_FINISHED:
				{
					View v = (View)((Object[])msg.obj)[0];
					CifsShare s = (CifsShare)((Object[])msg.obj)[1];
					ImageView icon = (ImageView)v.findViewById(R.id.icon);
					if (s.hasError())
					{	
						icon.setImageResource(android.R.drawable.presence_busy);
						Toast.makeText(MainActivity.this, 
								getString(R.string.unmount_error)+"\n"+s.getLastResult().getError(), 
								Toast.LENGTH_LONG).show();
					}
					else
					{
						icon.setImageResource(android.R.drawable.presence_offline);
						Toast.makeText(MainActivity.this, getString(R.string.unmount_success), Toast.LENGTH_LONG).show();
					}
				}
				break;
			case UNMOUNT_ALL_FINISHED:
				{
					ShellExecuter.Result result = (ShellExecuter.Result)msg.obj;
					// Unmount-all can change any row's state, so the whole list is redrawn instead
					// of a single icon.
					listAdapter.notifyDataSetChanged(); // update view (all shares are now invalid -> offline)
					// no result means there was nothing to unmount
					String message;
					if (result == null)
						message = getString(R.string.unmount_all_empty);
					else if (result.getExitValue() == 0)
						message = getString(R.string.unmount_all_success);
					else
						message = getString(R.string.unmount_all_error)+"\n"+result.getError(); 
					
					Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
				}
				break;
			// Reached for EXCEPTION_IN_THREAD, where obj holds the exception thrown by the worker
			// thread.
			default:
				Exception ex = (Exception)msg.obj;
				Toast.makeText(MainActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);        
		setContentView(R.layout.main);
		registerForContextMenu(getListView());
		
		listAdapter = new CifsShareListAdapter(
				this, 
				R.layout.main, 
				CifsShareList.getSingleton());
		
		setListAdapter(listAdapter);
	}
	
	@Override 
	protected void onResume()
	{
		try 
		{			
			// The list is redrawn only when the refresh returns true; a failure is shown as a
			// toast instead of ending the activity.
			if (CifsShareList.getSingleton().refreshShareStates())
				listAdapter.notifyDataSetChanged();
		} 
		catch (Exception ex) 
		{
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_add_share:
			// Request code 0 is the only code onActivityResult acts on; the preferences screen
			// uses 1 and needs no handling on return.
			startActivityForResult(new Intent(this, CifsShareActivity.class), 0);
			break;
		case R.id.menu_unmount_all:
			unmountAll();
			break;
		case R.id.menu_settings:
			startActivityForResult(new Intent(this, Preferences.class), 1);
			break;
		case R.id.menu_about:
			showApplicationInfoDialog();
			break;
		case R.id.menu_quit:
			finish();
		}
		return true;
	}
	
	private void showApplicationInfoDialog(){
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setIcon(R.drawable.network);
		alert.setTitle(R.string.app_name);
		alert.setMessage(getString(R.string.copyright));

		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_ok),
				(Message) null);
		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Changelog...", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
				// If no installed app can open the changelog URI, the click is silently ignored.
				startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.changelog_uri))));
				}
				catch (ActivityNotFoundException e)
				{}
			}
		});
		
		alert.show();
	}
	
	@Override  
	protected void onListItemClick(ListView l, View v, int position, long id) {  
		super.onListItemClick(l, v, position, id);
		
		// The adapter is backed by the singleton, so the list position indexes the singleton
		// directly.
		CifsShare share = CifsShareList.getSingleton().get(position);
		if (share.getState() == ConnectionState.Connected)
			openMountPoint(share);
		else
			mountUmountShare(v, share);
	}
	
	/**
	 * The row icon turns busy at once, and the thread checks the share's state when it runs to
	 * choose between unmount and mount.
	 */
	void mountUmountShare(View v, CifsShare share)
	{
		// wait for result
		((ImageView)v.findViewById(R.id.icon)).setImageResource(android.R.drawable.presence_busy);
		
		setProgressBarIndeterminateVisibility(true);
		Thread t = new Thread()
		{
			@Override
			public void run() 
			{
				try 
				{
					if (share.getState() == ConnectionState.Connected)
					{
						share.umount();
						// send result back to caller
						messageHandler.sendMessage(Message.obtain(null, UNMOUNT_FINISHED, new Object[]{v, share}));
					}
					else
					{
						share.mount();
						messageHandler.sendMessage(Message.obtain(null, MOUNT_FINISHED, new Object[]{v, share}));
					}
				} 
				catch (Exception e) 
				{
					// The catch also posts one message, so every job decrements busyCounter
					// exactly once in the handler.
					messageHandler.sendMessage(Message.obtain(null, EXCEPTION_IN_THREAD, e));
				}
			}			
		};
		busyCounter++;
		t.start();
	}
	
	void unmountAll()
	{
		
		setProgressBarIndeterminateVisibility(true);
		Thread t = new Thread()
		{
			@Override
			public void run() 
			{
				try 
				{
					ShellExecuter.Result result = CifsShareList.getSingleton().unmountAll();
					// send result back to caller
					messageHandler.sendMessage(Message.obtain(null, UNMOUNT_ALL_FINISHED, result));
				} 
				catch (Exception e) 
				{
					messageHandler.sendMessage(Message.obtain(null, EXCEPTION_IN_THREAD, e));
				}
			}			
		};
		busyCounter++;
		t.start();
	}
	
	public void onAddShareButtonClick(View v)
	{
		startActivityForResult(new Intent(this, CifsShareActivity.class), 0);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results from request code 0 are acted on only when the editor did not cancel.
		if (resultCode != RESULT_CANCELED)
		{
			if (requestCode == 0) // came from activity CifsShareActivity
			{
				try {
					// persist shares after changes in UI
					CifsShareList.saveSingleton(getApplicationContext());
				} 
				catch (Exception e)
				{
					// A save failure is only logged; the list is still redrawn from the in-memory
					// shares.
					e.printStackTrace();
				}
				
				listAdapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share_list_context_menu, menu);
		
		CifsShare share = 
			CifsShareList.getSingleton().get(
					((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		
		// A mounted share cannot be edited or deleted, and its mount item is relabelled as
		// unmount.
		if (share.getState() == ConnectionState.Connected)
		{
			menu.findItem(R.id.cs_cm_delete_share).setEnabled(false);
			menu.findItem(R.id.cs_cm_edit_share).setEnabled(false);
			menu.findItem(R.id.cs_cm_mount_share).setTitle(getString(R.string.cs_cm_umount_share));
		}
		else
		{
			// While any job is running, edit and delete are also disabled for unmounted shares.
			if (busyCounter >0)  // give a hint, that there are currently some shares being mounted
			{
				menu.findItem(R.id.cs_cm_delete_share).setEnabled(false);
				menu.findItem(R.id.cs_cm_edit_share).setEnabled(false);
			}
			// An unmounted share has no directory to open.
			menu.findItem(R.id.cs_cm_open_directory).setEnabled(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		CifsShare share = CifsShareList.getSingleton().get(info.position);
		
		switch (item.getItemId()) {
	        case R.id.cs_cm_mount_share:
	            mountUmountShare(info.targetView, share);
	            break;
	        case R.id.cs_cm_open_directory:
	        	openMountPoint(share);
	        	break;
	        case R.id.cs_cm_delete_share:
	        	AlertDialog ad = new AlertDialog.Builder(this).create();
	    		ad.setTitle(R.string.alert_delete_share);
	    		ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Runs only after the user confirms; removing through the adapter updates
						// the view, and the list is then saved.
						listAdapter.remove(
			        			listAdapter.getItem(info.position));
						
				    	try {
							// persist shares after changes in UI
				    		CifsShareList.saveSingleton(getApplicationContext());
						} 
						catch (IOException e) {
							Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
						}
					}
	    		});
	    		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_cancel), (Message)null);
	    		ad.show();
	    		break;
	        // For example, editing the share at position 3 starts CifsShareActivity with the
	        // intent action "3".
	        case R.id.cs_cm_edit_share:
	        	// position is passed as intent action to identify the share to edit
	        	startActivityForResult(
	        			new Intent(Integer.toString(info.position), null, this, CifsShareActivity.class), 0);
	            break;
	        default:
	            break;
	    }
	    return true;
	}
	
	
	void openMountPoint(CifsShare share)
	{
		// Opens the mount directory as a file URI, trying one specific file-manager component and
		// then a second one.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.fromFile(new File(share.getMountPoint())));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		i.setClassName("com.estrongs.android.pop", "com.estrongs.android.pop.view.FileExplorerActivity");
		try {
			startActivity(i);
		} 
		catch (ActivityNotFoundException e) 
		{
			i.setClassName("com.metago.astro", "com.metago.astro.FileManagerActivity");
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e1) {
				// Neither file manager is installed, so the user is told instead of the app
				// crashing.
				Toast.makeText(this, R.string.alert_no_file_manager, Toast.LENGTH_LONG).show();
			}
		}
	}
}
