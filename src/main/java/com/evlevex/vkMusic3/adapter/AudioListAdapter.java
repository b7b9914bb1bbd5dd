/*
 * Backs a list of online audio items. It draws each row with its metadata, its add, remove and
 * download buttons and a highlight for the track the player is on, and it sends add, delete and
 * restore requests when a row's buttons are tapped. It keeps two lists: data_original is the full
 * list from the constructor, and data is what is shown. The filter builds a subset from
 * data_original on a worker thread and publishes it into data, and the DataController's
 * preparedSongList is pointed at the shown list so playSong indexes the same items the rows show.
 * While at least one ListView observes the adapter, a Handler loop redraws every row once a
 * second.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevex.vkMusic3.DataController;
import com.evlevex.vkMusic3.HttpClientVk;
import com.evlevex.vkMusic3.R;
import com.evlevex.vkMusic3.model.AudioListItem;
import com.evlevex.vkMusic3.model.DownloadingList;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;

public class AudioListAdapter extends BaseAdapter implements Filterable {
    /**
     * Both hold the same list when the constructor gets one. Filtering only ever replaces data, so
     * data_original keeps every item and each new filter starts from the full set.
     */
    ArrayList<AudioListItem> data = new ArrayList<AudioListItem>();
    ArrayList<AudioListItem> data_original = new ArrayList<AudioListItem>();
    Context context;
    DataController dc = new DataController();
    /** ListViews showing this adapter register with it; the refresh runs while one does. */
    int observers = 0;
    /**
     * True while a delayed refresh is posted, which keeps registerDataSetObserver from starting a
     * second loop.
     */
    boolean refreshing = false;


    public AudioListAdapter(Context context, ArrayList<AudioListItem> arr) {
        if (arr != null)
        {
            data = arr;
            data_original=arr;
            // A non-null list starts the refresh loop at once. With null the adapter stays empty
            // and the loop waits for the first registered observer.
            updateContent();
        }
        this.context = context;
    }

    // Refreshes the list once a second
    private void updateContent() {
        refreshing = true;
        // The Handler binds to the Looper of the thread that calls updateContent, so that thread
        // must have one, in practice the UI thread.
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
        // Because of the flag check, a second ListView that joins while the loop runs does not
        // start another loop.
        if (!refreshing) updateContent();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // This only counts down. The running loop sees the change on its next tick and stops
        // itself.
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
        // Ids are positions, so they change whenever a filter changes the shown list.
        return i;
    }

    @Override
    public Filter getFilter() {
        return new AudioFilter();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        if (convertView == null)
        {
            // Rows are recycled, so every view setting and click listener below is applied on each
            // bind and overwrites whatever the previous item left.
            convertView = inflater.inflate(R.layout.list_item_audio_online, parent, false);
        }

        TextView header = (TextView) convertView.findViewById(R.id.item_headerText);
        TextView subHeader = (TextView) convertView.findViewById(R.id.item_subHeaderText);
        final LinearLayout ll_audio_title = (LinearLayout) convertView.findViewById(R.id.audio_listitem);
        final ImageButton addBtn = (ImageButton) convertView.findViewById(R.id.button_add);
        final ImageButton remove = (ImageButton) convertView.findViewById(R.id.button_remove);
        final ImageButton download = (ImageButton) convertView.findViewById(R.id.button_download);
        final TextView duration = (TextView) convertView.findViewById(R.id.duration);
        final TextView genre = (TextView) convertView.findViewById(R.id.genre);

        genre.setText(data.get(position).getGenre());
        duration.setText(data.get(position).getDuration());
        header.setText(data.get(position).getHeader());
        subHeader.setText(data.get(position).getSubHeader());

        // Exactly one of add and remove is visible: add when the item's add-button flag is set,
        // remove otherwise.
        if (!data.get(position).getAddButton())
        {
            addBtn.setVisibility(View.GONE);
            remove.setVisibility(View.VISIBLE);
        }
        else
        {
            addBtn.setVisibility(View.VISIBLE);
            remove.setVisibility(View.GONE);
        }
        // position indexes data, the shown list, even while a filter's worker thread has already
        // replaced dc.preparedSongList. An empty string from checkFileExists means no file.
        boolean fileExists = !dc.checkFileExists(position, data).equals("");
        // The key "subHeader - header" has to match the one queued on download, or a queued item
        // would still show its button.
        boolean inDownloadQueue = dc.isInDownloadQueue(data.get(position).getSubHeader() + " - " + data.get(position).getHeader());

        // The download button shows only for items that are neither on disk nor queued.
        if ((fileExists | inDownloadQueue)) {
            download.setVisibility(View.GONE);
        }
        else
        {
            download.setVisibility(View.VISIBLE);
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dc.dls.DownloadFromUrl(data.get(position).getUrl(), data.get(position).getSubHeader() + " - " + data.get(position).getHeader());
                    // The item is queued before notifyDataSetChanged so that the redraw hides this
                    // row's download button at once.
                    dc.downloadQueue.add(new DownloadingList(data.get(position).getSubHeader() + " - " + data.get(position).getHeader()));
                    notifyDataSetChanged();
                }
            });
        }

        // Two things choose the icons. The added flag picks the pair (accept/new or new/cancel),
        // and whether this row's URL equals the player's current URL picks the light or the dark
        // variant.
        if (data.get(position).getAdded())
        {
            if (dc.mps.getUrl().equals(data.get(position).getUrl())) {
                addBtn.setImageResource(R.drawable.ic_action_accept);
                remove.setImageResource(R.drawable.ic_action_new);
            }
            else
            {
                addBtn.setImageResource(R.drawable.ic_action_accept_dark);
                remove.setImageResource(R.drawable.ic_action_new_dark);
            }
        }
        else{
            if (dc.mps.getUrl().equals(data.get(position).getUrl())) {
                addBtn.setImageResource(R.drawable.ic_action_new);
                remove.setImageResource(R.drawable.ic_action_cancel);
            }
            else
            {
                addBtn.setImageResource(R.drawable.ic_action_new_dark);
                remove.setImageResource(R.drawable.ic_action_cancel_dark);
            }
        }

        // The row whose URL equals the player's current URL gets the highlight background and
        // text_1 colours. Every other row is reset to the normal style, which matters because
        // recycled rows keep their last styling.
        if (dc.mps.getUrl().equals(data.get(position).getUrl()))
        {
            download.setImageResource(R.drawable.ic_action_download);

            download.setBackgroundResource(R.drawable.my_button_style_4);
            remove.setBackgroundResource(R.drawable.my_button_style_4);
            addBtn.setBackgroundResource(R.drawable.my_button_style_4);
            genre.setTextColor(context.getResources().getColor(R.color.text_1));
            duration.setTextColor(context.getResources().getColor(R.color.text_1));
            header.setTextColor(context.getResources().getColor(R.color.text_1));
            subHeader.setTextColor(context.getResources().getColor(R.color.text_1));
            ll_audio_title.setBackgroundResource(R.drawable.my_list_item_style_2);
        }
        else
        {
            download.setImageResource(R.drawable.ic_action_download_dark);

            download.setBackgroundResource(R.drawable.my_button_style_5);
            remove.setBackgroundResource(R.drawable.my_button_style_5);
            addBtn.setBackgroundResource(R.drawable.my_button_style_5);
            genre.setTextColor(context.getResources().getColor(R.color.text_3));
            duration.setTextColor(context.getResources().getColor(R.color.text_2));
            header.setTextColor(context.getResources().getColor(R.color.text_2));
            subHeader.setTextColor(context.getResources().getColor(R.color.text_2));
            ll_audio_title.setBackgroundResource(R.drawable.my_list_item_style);
        }

        ll_audio_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting playingSaved to false tells the controller that the track comes from
                // this online list and not from the saved list.
                dc.playingSaved = false;
                // The shown list, which a running filter may not have published yet.
                dc.preparedSongList = data;
                dc.playSong(position, true);
            }

        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This acts only while the item is not yet added. The flag is flipped before the
                // request is sent, so a second tap during the request does nothing, and onFailure
                // flips it back.
                if (!data.get(position).getAdded())
                {
                    data.get(position).changeAdded();
                    RequestParams params = new RequestParams();
                    params.put("audio_id" , data.get(position).getAudioID());
                    params.put("owner_id" , data.get(position).getOwnerID());
                    params.put("access_token", dc.token);
                    // API version sent with each request in this adapter.
                    params.put("v", "5.30");
                    HttpClientVk.post("audio.add", params, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, String s) {
                            notifyDataSetChanged();
                            Toast.makeText(context, R.string.audio_added, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                            // Failure does not call notifyDataSetChanged, so the once-a-second
                            // refresh is what redraws the row with the reverted flag.
                            data.get(position).changeAdded();
                            Toast.makeText(context, R.string.audio_not_added, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // Deletes the audio, or restores it if it was already deleted
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the added flag false the tap posts audio.delete, and otherwise it posts
                // audio.restore. Both branches flip the flag first and flip it back on failure, as
                // the add button does.
                if (!data.get(position).getAdded())
                {
                    data.get(position).changeAdded();
                    RequestParams params = new RequestParams();
                    params.put("audio_id" , data.get(position).getAudioID());
                    params.put("owner_id" , data.get(position).getOwnerID());
                    params.put("access_token", dc.token);
                    params.put("v", "5.30");
                    HttpClientVk.post("audio.delete", params, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, String data) {
                            notifyDataSetChanged();
                            Toast.makeText(context, R.string.audio_deleted, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                            data.get(position).changeAdded();
                            Toast.makeText(context, R.string.audio_not_deleted, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else
                {
                    data.get(position).changeAdded();
                    RequestParams params = new RequestParams();
                    params.put("audio_id" , data.get(position).getAudioID());
                    params.put("owner_id" , data.get(position).getOwnerID());
                    params.put("access_token", dc.token);
                    params.put("v", "5.30");
                    HttpClientVk.post("audio.restore", params, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, String s) {
                            notifyDataSetChanged();
                            Toast.makeText(context, R.string.audio_added, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                            data.get(position).changeAdded();
                            Toast.makeText(context, R.string.audio_not_added, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        return convertView;
    }

    private class AudioFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Runs on the Filter's worker thread. A null or empty constraint returns data_original
            // itself, not a copy.
            if (constraint == null || constraint.length() == 0) {
                results.values = data_original;
                results.count = data_original.size();
                dc.preparedSongList = data_original;
            }
            else {
                ArrayList<AudioListItem> dataFiltered = new ArrayList<AudioListItem>();
                for (AudioListItem s : data_original) {
                    // Case-insensitive substring match on either the header or the subheader. For
                    // example, "rock" keeps an item with the header "Rock Me". The single |
                    // evaluates both tests every time.
                    if ((s.getHeader().toUpperCase().contains(constraint.toString().toUpperCase())|(s.getSubHeader().toUpperCase().contains(constraint.toString().toUpperCase())))) {
                        dataFiltered.add(s);
                    }
                }
                results.values = dataFiltered;
                results.count = dataFiltered.size();
                dc.preparedSongList = dataFiltered;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering. From here on getCount, getItem and
            // getView work on the filtered list, and positions restart at 0.
            data = (ArrayList<AudioListItem>) results.values;
            notifyDataSetChanged();
            // Set again here on the UI thread, so the controller ends up holding the same list
            // object as data.
            dc.preparedSongList = data;
        }
    }
}
