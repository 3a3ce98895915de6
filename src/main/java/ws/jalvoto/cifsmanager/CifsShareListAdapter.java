/*
 * Shows each share as a row with its share path above its mount point and a status icon. Rows are
 * read straight from the same list that was handed to ArrayAdapter.
 */
package ws.jalvoto.cifsmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for list of shares
 * 
 * 
 */
public class CifsShareListAdapter extends ArrayAdapter<CifsShare> {

	ArrayList<CifsShare> mItems;
	
	public CifsShareListAdapter(Context context, int textViewResourceId, ArrayList<CifsShare> objects) {
		super(context, textViewResourceId, objects);
		this.mItems = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {   
        View v = convertView;   
        // A recycled row is reused; a new one is inflated without a parent only when none is
        // supplied.
        if (v == null) {   
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
            v = vi.inflate(R.layout.cifs_share_row, null);   
        }   
        CifsShare share = mItems.get(position);   
        // A null entry leaves the recycled row's old content in place. For the icon, an error
        // beats state; Connected shows online, and both Unknown and Disconnected show offline.
        if (share != null) {   
            ((TextView)v.findViewById(R.id.toptext)).setText(share.getSharePath());
            ((TextView)v.findViewById(R.id.bottomtext)).setText(share.getMountPoint());
            ((ImageView)v.findViewById(R.id.icon)).setImageResource(share.hasError() ? android.R.drawable.presence_busy : (
            		share.getState() == CifsShare.ConnectionState.Connected ? android.R.drawable.presence_online : android.R.drawable.presence_offline
            ));
        }   
        return v;   
    }

}
