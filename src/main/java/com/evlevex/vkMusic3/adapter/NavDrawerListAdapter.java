/*
 * Feeds the navigation drawer rows and, for the profile row (mode 1), wires two actions that work
 * through static state in DataController: its activity, drawer layout and list, drawer items and
 * drawer adapter. Tapping the profile row opens the current user's profile as the only screen. Its
 * button resets the user data and shows the auth screen. Every other row hides the button and
 * drops the profile handler, and all rows then get their icon and title.
 */
package com.evlevex.vkMusic3.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevex.vkMusic3.AuthFragment;
import com.evlevex.vkMusic3.DataController;
import com.evlevex.vkMusic3.ProfileUserFragment;
import com.evlevex.vkMusic3.R;
import com.evlevex.vkMusic3.UIUtils;
import com.evlevex.vkMusic3.model.NavDrawerItem;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
	
    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;
     
    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }
 
    @Override
    public int getCount() {
        return navDrawerItems.size();
    }
 
    @Override
    public Object getItem(int position) {          
        return navDrawerItems.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_drawer, null);
        }
        
        ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_icon);
        final ImageButton btn = (ImageButton) convertView.findViewById(R.id.drawer_btn);
        
        if (navDrawerItems.get(position).getMode() == 1) {
        	// Built on each bind of the profile row and captured by the button handler below,
        	// which calls resetUserData on it.
        	final DataController dc = new DataController(context);
        	btn.setVisibility(View.VISIBLE);
        	
            LinearLayout item = (LinearLayout) convertView.findViewById(R.id.drawer_listitem);
            item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        	Fragment fragment = new ProfileUserFragment(DataController.userID, 
		        			DataController.userName, 
		        			DataController.avatarUrl);
		        	// update the main content by replacing fragments
			        FragmentManager fragmentManager = DataController.activity.getFragmentManager();
			        // Pops every back stack entry right away, so the profile becomes the root
			        // screen and Back does not return to earlier screens.
			        while (fragmentManager.getBackStackEntryCount() > 0) {
			            fragmentManager.popBackStackImmediate();
			        }

		            fragmentManager.beginTransaction()
		                    .replace(R.id.frame_container, fragment)
		                    .commit();
		            
		        	DataController.mDrawerLayout.closeDrawer(DataController.mDrawerList);
		        }
			});
            
            
            btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Locking the drawer closed and disabling the home button keeps the drawer
					// from being reopened from the auth screen.
					DataController.mDrawerLayout.closeDrawer(DataController.mDrawerList);
					DataController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		        	DataController.activity.getActionBar().setDisplayHomeAsUpEnabled(false);
		    		DataController.activity.getActionBar().setHomeButtonEnabled(false);
				
					// Restores the profile row to the first title from nav_drawer_items and,
					// below, an empty image URL, so it falls back to its resource icon;
					// notifyDataSetChanged then redraws the drawer with those values.
					DataController.navDrawerItems.get(0).setTitle(context.getResources().getStringArray(R.array.nav_drawer_items)[0]);
					DataController.mps.stopPlayer();
					dc.resetUserData();
					DataController.navDrawerItems.get(0).setImageUrl("");
					DataController.navDrawerAdapter.notifyDataSetChanged();
					
					// This replace is not added to the back stack, so Back cannot undo it.
					Fragment fragment = new AuthFragment();
					// update the main content by replacing fragments
			        DataController.activity.getFragmentManager().beginTransaction()
					        .replace(R.id.frame_container, fragment).commit();
		            // Hides the button on this row at once; any later bind of a mode 1 row shows
		            // it again.
		            btn.setVisibility(View.GONE);
					
				}
			});

		}
        else {
        	btn.setVisibility(View.GONE);
        	// A recycled profile row drops its click handler, so the list's own item click opens
        	// this row's screen.
        	View item = convertView.findViewById(R.id.drawer_listitem);
        	item.setOnClickListener(null);
        	item.setClickable(false);
        }
        
 
        // getImageUrl must not be null, because equals is called on it; an empty string means the
        // row uses only its resource icon.
        if(!navDrawerItems.get(position).getImageUrl().equals("")) {
        	// The resource icon is set first in both branches, so a recycled view never keeps
        	// another row's icon; a non-empty URL is then handed to UIUtils.setImage with the dark
        	// placeholder.
        	icon.setImageResource(navDrawerItems.get(position).getIcon());
        	
    		UIUtils uu = new UIUtils();
    		uu.setImage(navDrawerItems.get(position).getImageUrl(), icon, R.drawable.user_placeholder_dark, context);
        }
        else {
        	icon.setImageResource(navDrawerItems.get(position).getIcon());        
        }
 
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
 
        txtTitle.setText(navDrawerItems.get(position).getTitle());
         
        return convertView;
    }
 
}
