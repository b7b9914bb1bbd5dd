/*
 * Runs a track search on the remote audio.search method with the query, performer_only and sort
 * values it was built with, and shows the results in a list with swipe-to-refresh, a retry button
 * and a search box that filters them. refreshContent sends the request, and its handler builds
 * AudioListItem objects, stores them in dc.preparedSongList and sets a new AudioListAdapter. The
 * loaded flag lets onCreateOptionsMenu add the search item only once a response has been handled.
 * initUI binds the view fields and runs again after a configuration change, where created decides
 * whether the kept adapter and scroll position are put back instead of searching again.
 */
package com.evlevex.vkMusic3;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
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

import com.evlevex.vkMusic3.adapter.AudioListAdapter;
import com.evlevex.vkMusic3.model.AudioListItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MusicSearchFragment extends Fragment {
    ListView lw;
    ProgressBar pb;
    TextView t;
    SwipeRefreshLayout SRL;
    ArrayList<AudioListItem> musicList;
    AudioListAdapter adapter;
    UIUtils uu = new UIUtils();
    /**
     * True from the handling of a response until the next refreshContent run clears it; read by
     * onCreateOptionsMenu.
     */
    boolean loaded = false;
    /**
     * Set after the first onCreateView has started the search; from then on initUI reuses adapter
     * on new views.
     */
    boolean created = false;
    int scrollPosition = 0;
    Button refresh;
    /**
     * query, performer_only and sort go into the request; title is used only for the action bar
     * text.
     */
    String query, performer_only, sort,title;
    DataController dc;
    View rootView;
    public MusicSearchFragment (String q, String p, String sort,String title) {
        this.query = q;
        this.performer_only = p;
        this.sort = sort;
        this.title = title;
        // Kept as arguments too, so that a fragment that the system re-creates gets them back.
        Bundle args = new Bundle();
        // The array order is q, p, sort, title, and onCreate reads them back by those indexes.
        args.putStringArray("args", new String[] {q, p, sort, title});
        setArguments(args);
    }

    /**
     * The system uses this constructor when it re-creates the fragment; onCreate restores the four
     * values from the arguments bundle.
     */
    public MusicSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Indexes 0 to 3 must match the order the four-argument constructor wrote.
        String[] args = getArguments().getStringArray("args");
        query = args[0];
        performer_only = args[1];
        sort = args[2];
        title = args[3];
    }

    /**
     * Runs one search cycle against the views passed in; the callbacks keep those references, so a
     * response updates the views that were current when the cycle began.
     */
    private void refreshContent(final SwipeRefreshLayout SRL, final TextView t,final ListView lw,final ProgressBar pb,final Button refresh){
        // A zero-delay post to a Handler on the calling thread, so the body runs after the current
        // callback, such as onCreateView, has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing loaded before asking for a new menu drops the search item while results
                // are being replaced.
                loaded = false;
                getActivity().invalidateOptionsMenu();
                // Without a connection no request is sent, and showError shows the no_internet
                // text and the retry button.
                if(!Network.IsNetworkStatusAvialable(getActivity())){
                    uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                }else{
                refresh.setVisibility(View.GONE);
                t.setVisibility(View.GONE);
                RequestParams params = new RequestParams();
                // auto_complete and search_own are fixed at "0" and count at "300"; query, sort
                // and performer_only are passed through as given.
                params.put("q", query);
                params.put("auto_complete", "0");
                params.put("sort", sort);
                params.put("count", "300");
                params.put("performer_only", performer_only);
                params.put("search_own", "0");
                params.put("access_token", dc.token);
                params.put("v", "5.30");
                HttpClientVk.post("audio.search", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject audiolist) {
                        // A new list for each response, so a second one does not add to the
                        // first one's list.
                        musicList= new ArrayList<AudioListItem>();
                        try {
                            // Expects {response:{items:[...]}}; any other shape throws here, the
                            // catch swallows it, and the empty list ends in the no_audios message.
                            JSONArray items = audiolist.getJSONObject("response").getJSONArray("items");
                            for (int k=0;k<items.length();k++){
                                JSONObject thisItem = items.getJSONObject(k);
                                // Only genre_id has a fallback, getGenre(""). An item with a
                                // missing title, artist, url, id, owner_id or duration is left
                                // out, and the ones after it are kept.
                                String genre;
                                try{
                                    genre = DataController.getGenre(thisItem.getString("genre_id"));
                                }catch (Exception e){
                                    genre = DataController.getGenre("");
                                }
                                // removeSpacesFromString and formatTime run inside the same try,
                                // so an exception from them also drops only that one item.
                                try{
                                    musicList.add(new AudioListItem(
                                            uu.removeSpacesFromString(thisItem.getString("title")),
                                            uu.removeSpacesFromString(thisItem.getString("artist")),
                                            thisItem.getString("url"), thisItem.getString("id"), thisItem.getString("owner_id"),
                                            true,
                                            uu.formatTime(thisItem.getString("duration")), genre));
                                }catch (Exception e){
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Even an empty result sets loaded and replaces the adapter, so the search
                        // item appears over an empty list.
                        try{
                            if(musicList.isEmpty()){
                                uu.showError(lw,SRL, pb, t, refresh, R.string.no_audios);
                            }else{
                                getActivity().invalidateOptionsMenu();
                                SRL.setVisibility(View.VISIBLE); lw.setVisibility(View.VISIBLE);
                                SRL.setEnabled(true);
                            }
                            loaded = true;
                            // Search results replace dc.preparedSongList, the same field the
                            // recommendations screen writes.
                            dc.preparedSongList = musicList;
                            pb.setVisibility(View.GONE);
                            SRL.setRefreshing(false);
                            adapter = new AudioListAdapter(getActivity(), musicList);
                            lw.setAdapter(adapter);
                        }catch (Exception e){}
                    }

                    // A timeout, a dropped connection or a server error shows the message and the
                    // refresh button, which loads again.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failure with a non-JSON body is sent on to the JSON overload, so both
                        // failure kinds show no_internet.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }
            }
        }, 0);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the search item only when loaded is true; item 0 of options_menu must carry a
        // SearchView action view.
        if(loaded){
            inflater.inflate(R.menu.options_menu, menu);
            final SearchView sv = (SearchView)menu.getItem(0).getActionView();
            menu.getItem(0).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true; // Возвращение True для того, чтобы элемент мог расширится.
                }
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true; // Вернуть true, чтобы свернуть действие.
                }
            });
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String text_new) {
                    // Filtering runs on every text change, for example first by "a" and then by
                    // "ab" while typing "ab".
                    adapter.getFilter().filter(text_new);
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String text) {
                    // Returning true marks the submit as handled, so the SearchView takes no
                    // default action.
                    return true;
                }
            });
            menu.getItem(0).setVisible(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the views in place for the new configuration, keeping this instance, its
        // adapter and loaded.
        super.onConfigurationChanged(newConfig);
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView()
        );
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        // With a non-null root and no attach flag, inflate attaches the layout and returns that
        // root, so rootView becomes the fragment's own view group, which still holds the new
        // children.
        rootView = inflater.inflate(R.layout.fragment_music, viewGroup);
        initUI();
    }

    /**
     * Binds the view fields to the current rootView and sets the listeners; called once from
     * onCreateView and again after each configuration change.
     */
    private void initUI(){
        // Takes the position from the old lw before it is replaced; skipped on the first call,
        // when lw is not yet set.
        if(created)
            scrollPosition = lw.getFirstVisiblePosition();
        lw = (ListView) rootView.findViewById(R.id.list_view);
        pb = (ProgressBar) rootView.findViewById(R.id.progress_music);
        t = (TextView) rootView.findViewById(R.id.audios_msg);
        SRL = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);
        refresh = (Button) rootView.findViewById(R.id.refresh);
        if(created) {
            uu.showList(lw, SRL, pb, t, refresh);
            lw.setAdapter(adapter);
            lw.setSelection(scrollPosition);
            // A load still running answers the views it was given, which are gone now, so it runs
            // again for these.
            if(!loaded) {
                pb.setVisibility(View.VISIBLE);
                refreshContent(SRL, t, lw, pb, refresh);
            }
        }
        // Listeners are set each time because the views are new each time.
        SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(SRL,t,lw,pb,refresh);
            }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The retry button shows the spinner itself, while a swipe shows the
                // SwipeRefreshLayout indicator.
                pb.setVisibility(View.VISIBLE);
                refreshContent(SRL,t,lw,pb,refresh);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_music, container, false);
        initUI();
        // Replaces %QUERY in ab_search_title with the title in double quotes, so a title of rock
        // puts "rock" where %QUERY stood.
        getActivity().setTitle(getString(R.string.ab_search_title).replace("%QUERY", "\""+title+"\""));
        // The first view creation runs the search; later ones reuse adapter, and initUI runs it
        // again only if it was still running.
        if(!created) {
            getActivity().invalidateOptionsMenu();
            refreshContent(SRL, t, lw, pb, refresh);
            created = true;
        }
        return rootView;
    }
}
