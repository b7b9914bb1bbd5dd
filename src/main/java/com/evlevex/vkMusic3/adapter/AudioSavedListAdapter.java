/*
 * Backs a list of saved audio items with one title per row. It highlights the row whose title
 * matches the player's current title and starts playback of a row when it is tapped. data_original
 * holds the full list, a Filter publishes title matches into data, and the controller's
 * preparedSongSavedList is kept pointing at the shown list so playSong indexes the rows on screen.
 * While at least one ListView observes the adapter, a Handler loop redraws all rows once a second.
 */
package com.evlevex.vkMusic3.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevex.vkMusic3.DataController;
import com.evlevex.vkMusic3.R;
import com.evlevex.vkMusic3.model.AudioSavedListItem;

import java.util.ArrayList;

public class AudioSavedListAdapter extends BaseAdapter implements Filterable {
    ArrayList<AudioSavedListItem> data = new ArrayList<AudioSavedListItem>();
    /**
     * This is the same list as data until a filter publishes. It is never replaced, so each filter
     * starts from the full set.
     */
    ArrayList<AudioSavedListItem> data_original = new ArrayList<AudioSavedListItem>();
    Context context;
    DataController dc = new DataController();
    /** ListViews showing this adapter register with it; the refresh runs while one does. */
    int observers = 0;
    /**
     * True while a delayed refresh is posted, so a new observer does not start a second loop.
     */
    boolean refreshing = false;

    public AudioSavedListAdapter(Context context, ArrayList<AudioSavedListItem> arr) {
        if (arr != null)
        {
            data = arr;
            data_original=arr;
            // Only a non-null list starts the loop here. Otherwise the first observer starts it.
            updateContent();
        }
        this.context = context;
    }

    // Refreshes the list once a second
    private void updateContent() {
        refreshing = true;
        // The Handler binds to the calling thread's Looper, so updateContent must run on a thread
        // that has one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                // Each run posts the next one while a list shows this adapter. Once none does, the
                // refresh stops, and a list that takes the adapter again starts it anew.
                if (observers > 0) updateContent();
                else refreshing = false;
            }
        }, 1000);

    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        observers++;
        if (!refreshing) updateContent();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // The loop reads this on its next tick and stops once it reaches 0.
        observers--;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Filter getFilter() {
        return new AudioFilter();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        ViewHolder viewHolder;
        // The ViewHolder stored in the tag spares findViewById calls on recycled rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_audio_saved, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.item_audio_title);
            viewHolder.ll_audio_title = (LinearLayout) convertView.findViewById(R.id.audio_listitem);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The highlight uses title equality, so saved items that share a title are all
        // highlighted. When there is no player object the colours are not set, and a recycled row
        // keeps the previous item's style.
        if (dc.mps!=null) {
            if (dc.mps.getTitle().equals(data.get(position).getTitle())) {
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.text_1));
                viewHolder.ll_audio_title.setBackgroundResource(R.drawable.my_list_item_style_2);
            } else {
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.text_2));
                viewHolder.ll_audio_title.setBackgroundResource(R.drawable.my_list_item_style);
            }
        }

        viewHolder.title.setText(data.get(position).getTitle());
        viewHolder.ll_audio_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting playingSaved to true makes the controller take the track from the saved
                // list.
                dc.playingSaved = true;
                // The shown list, which a running filter may not have published yet.
                dc.preparedSongSavedList = data;
                dc.playSong(position, true);
            }

        });

        return convertView;
    }


    private class AudioFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Runs on the worker thread. A null or empty constraint hands back data_original
            // itself.
            if (constraint == null || constraint.length() == 0) {
                results.values = data_original;
                results.count = data_original.size();
                dc.preparedSongSavedList = data_original;
            }
            else {
                ArrayList<AudioSavedListItem> dataFiltered = new ArrayList<AudioSavedListItem>();
                for (AudioSavedListItem s : data_original) {
                    // Case-insensitive substring match on the title only. For example, "love"
                    // keeps "Endless Love".
                    if ((s.getTitle().toUpperCase().contains(constraint.toString().toUpperCase()))) {
                        dataFiltered.add(s);
                    }
                }
                results.values = dataFiltered;
                results.count = dataFiltered.size();
                dc.preparedSongSavedList = dataFiltered;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // On the UI thread, data becomes the published list and the controller is given the
            // same object.
            data = (ArrayList<AudioSavedListItem>) results.values;
            notifyDataSetChanged();
            dc.preparedSongSavedList = data;
        }
    }

    /**
     * Per-row cache of the title view and the clickable row layout.
     */
    static class ViewHolder {
        TextView title;
        LinearLayout ll_audio_title;
    }
}
