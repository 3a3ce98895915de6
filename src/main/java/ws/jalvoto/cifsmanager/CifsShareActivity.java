/*
 * Edit form for one share. With no intent action it starts empty and creates a new share on save.
 * Otherwise the action is parsed as an index into the CifsShareList singleton, and that share is
 * loaded into the fields and overwritten in place on save. Save stays disabled until both share
 * path and mount point have text. The result is RESULT_CANCELED unless save is pressed, and this
 * class never writes the list to storage.
 */
package ws.jalvoto.cifsmanager;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Activity to create and edit a mount. <br>
 * <br>
 * To edit a share, pass its index in the share list as the intent action. <br>
 * 
 * 
 */
public class CifsShareActivity extends Activity {

	/**
	 * Null while creating; otherwise the live list element, so the setters in the save handler
	 * change the list entry itself.
	 */
	CifsShare cifsShare;
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cifs_share);		
		final EditText sharePath = (EditText)findViewById(R.id.et_share_path);
		final EditText mountPoint = (EditText)findViewById(R.id.et_share_mountpoint);
		final Button saveButton = (Button)findViewById(R.id.bt_save_share);
		
		if (this.getIntent().getAction() == null) {
			cifsShare = null;
			// A new form starts empty, so save stays off until the text watcher sees both required
			// fields filled.
			saveButton.setEnabled(false);
		} else {
			// The action must be a decimal index inside the list bounds; otherwise parseInt or get
			// throws and the activity fails to start.
			cifsShare = CifsShareList.getSingleton().get(Integer.parseInt(this.getIntent().getAction()));
			
			sharePath.setText(cifsShare.getSharePath());
			mountPoint.setText(cifsShare.getMountPoint());
			((EditText)findViewById(R.id.et_share_username)).setText(cifsShare.getUsername());
			((EditText)findViewById(R.id.et_share_password)).setText(cifsShare.getPassword());
			((EditText)findViewById(R.id.et_share_options)).setText(cifsShare.getOptions());
		}
		sharePath.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus leaves the share path and no mount point is set, one is proposed from
				// the last path segment. The slash is kept, e.g. "srv/music" gives
				// MountPointPrefix + "/music".
				if (! hasFocus) {
					String sharePath = ((EditText)v).getText().toString();
					if (mountPoint.getText().length() == 0 && sharePath.lastIndexOf('/') != -1)
						mountPoint.setText(Preferences.MountPointPrefix + sharePath.substring(sharePath.lastIndexOf('/')));
				}
			}
		});
		TextWatcher tw = new TextWatcher(){
			
			@Override
			public void afterTextChanged(Editable s) {
				// One watcher serves both fields and recomputes the enabled state from both
				// lengths on every edit.
				saveButton.setEnabled((sharePath.getText().length() > 0) && (mountPoint.getText().length() > 0));				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}								
		};
		sharePath.addTextChangedListener(tw);
		mountPoint.addTextChangedListener(tw);
		// Leaving without pressing save reports cancel; only the save handler switches this to
		// RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	/**
	 * OnClick handler for save share button
	 * 
	 * @param v
	 */
	public void onSaveShareButtonClicked(View v) {
		if (cifsShare == null) {
			CifsShareList.getSingleton().add(new CifsShare(
					((TextView)findViewById(R.id.et_share_path)).getText().toString(),
					((TextView)findViewById(R.id.et_share_mountpoint)).getText().toString(),
					((TextView)findViewById(R.id.et_share_username)).getText().toString(),
					((TextView)findViewById(R.id.et_share_password)).getText().toString(),
					((TextView)findViewById(R.id.et_share_options)).getText().toString()
			));
		} else {
			cifsShare.setSharePath(((TextView)findViewById(R.id.et_share_path)).getText().toString());
			cifsShare.setMountPoint(((TextView)findViewById(R.id.et_share_mountpoint)).getText().toString());
			cifsShare.setUsername(((TextView)findViewById(R.id.et_share_username)).getText().toString());
			cifsShare.setPassword(((TextView)findViewById(R.id.et_share_password)).getText().toString());
			cifsShare.setOptions(((TextView)findViewById(R.id.et_share_options)).getText().toString());			
		}
		setResult(RESULT_OK);
		finish();
	}

}
