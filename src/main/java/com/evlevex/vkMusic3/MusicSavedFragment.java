/*
 * Lists the .mp3 files in the external storage Music directory and shows them with
 * swipe-to-refresh, a retry button and a search box that filters by name. refreshContent scans the
 * directory, builds AudioSavedListItem objects, stores the list in dc.preparedSongSavedList and
 * sets a new AudioSavedListAdapter. onCreateView binds the views and starts a scan each time it
 * runs. The loaded flag, set only after a non-empty scan, decides whether onCreateOptionsMenu adds
 * the search item.
 */
package com.evlevex.vkMusic3;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.evlevex.vkMusic3.adapter.AudioSavedListAdapter;
import com.evlevex.vkMusic3.model.AudioSavedListItem;

import java.io.File;
import java.util.ArrayList;

public class MusicSavedFragment extends Fragment {
    SwipeRefreshLayout SRL;
    AudioSavedListAdapter adapter;
    boolean loaded = false;
    UIUtils uu = new UIUtils();
    Button refresh;
    DataController dc;
    /**
     * The scan is posted to a Handler with zero delay, so it runs on the calling thread after the
     * current callback. There is no network check, and refresh is read from the field rather than
     * passed in.
     */
    private void refreshContent(final SwipeRefreshLayout SRL, final TextView t,final ListView lw,final ProgressBar pb){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = false;
                getActivity().invalidateOptionsMenu();
                ArrayList<AudioSavedListItem> musicList = new ArrayList<AudioSavedListItem>();
                t.setVisibility(View.GONE); refresh.setVisibility(View.GONE);
                // Builds the external storage root, then Music, then a trailing separator, for
                // example /sdcard/Music/ when the external storage root is /sdcard.
                String path = Environment.getExternalStorageDirectory()+File.separator+Environment.DIRECTORY_MUSIC +File.separator;
                try{
                    File f = new File( path );
                    // listFiles returns null when the path is not a readable directory;
                    // file.length then throws, the catch swallows it, and the empty list leads to
                    // the no_audios message.
                    File [] file = f.listFiles();
                    // Walks the array from its end, so the list comes out in the reverse of the
                    // order listFiles returned.
                    for (int i = file.length-1; i >= 0; i--){
                        // The suffix check is case-sensitive, so "song.MP3" is skipped. The shown
                        // name drops the last four characters, so "song.mp3" becomes "song", and
                        // the full file name is passed as the second argument.
                        if(file[i].getName().endsWith(".mp3")){
                            musicList.add(new AudioSavedListItem(
                                    file[i].getName().substring(0, file[i].getName().length() - 4),
                                    file[i].getName()));
                        }
                    }
                    SRL.setRefreshing(false);
                }catch(Exception ex) { }
                if(musicList.isEmpty()){
                    uu.showError(lw,SRL, pb, t, refresh, R.string.no_audios);
                }else{
                    // loaded stays false after an empty scan, so no search item is offered then.
                    loaded = true;
                    getActivity().invalidateOptionsMenu();
                    SRL.setVisibility(View.VISIBLE); lw.setVisibility(View.VISIBLE);
                    SRL.setEnabled(true);
                }
                // The list is stored and the adapter replaced even when the scan found nothing.
                dc.preparedSongSavedList = musicList;
                pb.setVisibility(View.GONE);
                adapter = new AudioSavedListAdapter(getActivity(), musicList);
                lw.setAdapter(adapter);
            }
        }, 0);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(loaded){
            inflater.inflate(R.menu.options_menu, menu);
            final SearchView sv = (SearchView)menu.getItem(0).getActionView();
            menu.getItem(0).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Both expanding and collapsing the search item turn swipe refresh back on.
                    SRL.setEnabled(true);
                    return true; // Возвращение True для того, чтобы элемент мог расширится.
                }
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    SRL.setEnabled(true);
                    return true; // Вернуть true, чтобы свернуть действие.
                }
            });
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String text_new) {
                    // Swipe refresh is turned off while the query is not empty. Clearing the text
                    // back to "" does not turn it on again; only expanding or collapsing the item
                    // does.
                    if(!text_new.equals("")){
                        SRL.setEnabled(false);
                    }
                    adapter.getFilter().filter(text_new);
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String text) {
                    return true;
                }
            });
            menu.getItem(0).setVisible(true);
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // There is no created flag here, so every view creation scans the directory again.
        View rootView = inflater.inflate(R.layout.fragment_music, container, false);
        final ListView lw = (ListView) rootView.findViewById(R.id.list_view);
        final ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.progress_music);
        final TextView t = (TextView) rootView.findViewById(R.id.audios_msg);
        refresh = (Button) rootView.findViewById(R.id.refresh);
        SRL = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);
        // The title is the fourth entry of nav_drawer_items.
        getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[3]);
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshContent(SRL,t,lw,pb);
            }
        });
        SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(SRL,t,lw,pb);
            }
        });
        refreshContent(SRL, t, lw, pb);
        return rootView;
    }
}
