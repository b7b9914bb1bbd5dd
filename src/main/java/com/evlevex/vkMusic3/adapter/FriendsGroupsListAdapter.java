/*
 * Backs a searchable list of friends and groups: each row shows an item's header, sub-header and
 * avatar, and tapping it opens a user profile when the item is a friend and a group profile
 * otherwise. The filter searches data_original off the UI thread in performFiltering, then
 * publishResults puts the matches into data and calls notifyDataSetChanged so the rows redraw. The
 * context is cast to Activity on tap, so it must be one.
 */
package com.evlevex.vkMusic3.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevex.vkMusic3.ProfileGroupFragment;
import com.evlevex.vkMusic3.ProfileUserFragment;
import com.evlevex.vkMusic3.R;
import com.evlevex.vkMusic3.UIUtils;
import com.evlevex.vkMusic3.model.FriendsGroupsListItem;

import java.util.ArrayList;

public class FriendsGroupsListAdapter extends BaseAdapter implements Filterable
{
	Context context;

	/**
	 * Rows currently shown; getCount, getItem and getView read it, and each filter pass replaces
	 * it.
	 */
	ArrayList<FriendsGroupsListItem> data = new ArrayList<FriendsGroupsListItem>();
	/**
	 * Full set that every filter pass searches, so a wider query after a narrower one still finds
	 * all items.
	 */
	ArrayList<FriendsGroupsListItem> data_original = new ArrayList<FriendsGroupsListItem>();


	public FriendsGroupsListAdapter(Context context, ArrayList<FriendsGroupsListItem> arr)
	{
		if (arr != null )
        {	
			// Both fields point at the caller's list; filtering reassigns data to new lists and
			// leaves that list unchanged. A null argument leaves two separate empty lists.
			data = arr;
			data_original = arr;
        }

		this.context = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Filter getFilter()
	{
		return new FriendsGroupsFilter();
	}
	
	private class FriendsGroupsFilter extends Filter {
         
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
                FilterResults results = new FilterResults();
                // A null or empty query restores the full set; otherwise headers are matched as
                // substrings after upper-casing both sides, so "ro" matches "Rock Club".
                if (constraint != null && constraint.length() != 0)
                {
                    // set original data set to filter
                    ArrayList<FriendsGroupsListItem> dataFiltered = new ArrayList<FriendsGroupsListItem>();
                    for (FriendsGroupsListItem i : data_original )
                    {
                        /*
                         * check for original data by constraint if the filtered
                         * data contains add it to a new filtered arraylist
                         */

                        if (i.getHeader().toUpperCase().contains(constraint.toString().toUpperCase()) )
                        {
                            dataFiltered.add(i);
                        }
                    }

                    results.values = dataFiltered;
                    results.count = dataFiltered.size();
                }
                else
                {
                    results.values = data_original;
                    results.count = data_original.size();
                }

                return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
                // Either branch swaps in the published list, so zero matches leaves getCount at 0
                // and the list empty.
                if (results.count == 0)
                {
                    data = (ArrayList<FriendsGroupsListItem>) results.values;
                        notifyDataSetChanged();
                }
                else
                {
                	data = (ArrayList<FriendsGroupsListItem>) results.values;
                    notifyDataSetChanged();
                }

        }
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(context);

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_friends_groups, parent, false);
		}

		ImageView avatar = (ImageView) convertView.findViewById(R.id.item_avatar);
		TextView header = (TextView) convertView.findViewById(R.id.item_headerText2);
		TextView subHeader = (TextView) convertView.findViewById(R.id.item_subHeaderText2);
		final LinearLayout friendGroup = (LinearLayout) convertView.findViewById(R.id.friends_item);

		header.setText(data.get(position).getHeader());
		subHeader.setText(data.get(position).getSubHeader());

		UIUtils uu = new UIUtils();

		uu.setImage(data.get(position).getAvatarUrl(), avatar, R.drawable.user_placeholder, context);

		// A new listener is set on each bind, replacing one left on a recycled row; it reads data
		// for the captured position only when tapped.
		friendGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Activity activity = (Activity) context;
				Fragment fragment;

				if (data.get(position).isFriend() == true)
					fragment = new ProfileUserFragment(data.get(position).getID(),
							data.get(position).getHeader(),
							data.get(position).getAvatarUrl());
				else
					fragment = new ProfileGroupFragment(data.get(position).getID(),
							data.get(position).getHeader(),
							data.get(position).getAvatarUrl());

				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
				ft.replace(R.id.frame_container, fragment);
				// The back stack entry lets Back return to this list after the profile replaces it
				// in frame_container.
				ft.addToBackStack(null);
				ft.commit();

			}
		});

		return convertView;
	}

}
