/*
 * Fetches recommended tracks for the user ID it was built with from the remote
 * audio.getRecommendations method and shows them in a list with swipe-to-refresh, a retry button
 * and a search box that filters the list. refreshContent sends the request, and its response
 * handler builds AudioListItem objects, hands them to dc.preparedSongList and puts a new
 * AudioListAdapter on the list view. The loaded flag links loading to the options menu: each
 * invalidateOptionsMenu call lets onCreateOptionsMenu add the search item only once a response has
 * been handled. initUI binds the view fields and runs again after a configuration change, where
 * created decides whether the kept adapter and scroll position are put back instead of fetching.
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

public class MusicRecommendationsFragment extends Fragment {
    ListView lw;
    ProgressBar pb;
    TextView t;
    SwipeRefreshLayout SRL;
    /**
     * Holds the last parsed list; each successful response replaces it rather than adding to it.
     */
    ArrayList<AudioListItem> musicList;
    AudioListAdapter adapter;
    UIUtils uu = new UIUtils();
    /**
     * True from the handling of a response until the next refreshContent run clears it;
     * onCreateOptionsMenu reads it to decide whether to add the search item.
     */
    boolean loaded = false;
    /**
     * Set after the first onCreateView has started a fetch; from then on initUI reuses adapter on
     * new views instead of starting from empty ones.
     */
    boolean created = false;
    /**
     * First visible row, taken from the old ListView just before initUI replaces lw, then restored
     * on the new one.
     */
    int scrollPosition = 0;
    Button refresh;
    String userID;
    DataController dc;
    View rootView;
    public MusicRecommendationsFragment(String uID) {
        userID = uID;
        // Kept as an argument too, so that a fragment that the system re-creates gets it back.
        Bundle args = new Bundle();
        args.putString("userID", uID);
        setArguments(args);
    }

    /**
     * The system uses this constructor when it re-creates the fragment; onCreate then reads userID
     * back from the arguments bundle.
     */
    public MusicRecommendationsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the value the one-argument constructor stored under "userID".
        userID = getArguments().getString("userID");
    }

    /**
     * Runs one load cycle against the views passed in, not the fields, and the callbacks keep
     * those references, so a response always updates the views that were current when the cycle
     * started.
     */
    private void refreshContent(final SwipeRefreshLayout SRL, final TextView t,final ListView lw,final ProgressBar pb,final Button refresh){

        // A zero-delay post to a Handler bound to the calling thread's Looper, so the body runs on
        // that thread after the current callback has returned, for example after onCreateView has
        // handed back its root view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing loaded before asking for a new menu drops the search item while the
                // list is being replaced.
                loaded = false;
                getActivity().invalidateOptionsMenu();
                // Without a connection no request is sent, and showError fills the views with the
                // no_internet text and the retry button.
                if(!Network.IsNetworkStatusAvialable(getActivity())){
                    uu.showError(lw,SRL, pb, t, refresh, R.string.no_internet);
                }else{
                    // Hides an earlier error text and retry button before the new request goes
                    // out.
                    refresh.setVisibility(View.GONE);
                    t.setVisibility(View.GONE);
                    // user_id, count, access_token and v go out as request parameters, with the
                    // access token taken from dc.token.
                    RequestParams params = new RequestParams();
                    params.put("user_id", userID);
                    params.put("count", "1000");
                    params.put("access_token", dc.token);
                    params.put("v", "5.30");
                    HttpClientVk.post("audio.getRecommendations", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject audiolist) {
                            // A new list for each response; the current adapter and
                            // dc.preparedSongList keep the previous list until it is handed on
                            // below, and a second response does not add to the first one's list.
                            musicList= new ArrayList<AudioListItem>();
                            try {
                                // Expects a body shaped as {response:{items:[...]}}; any other
                                // shape throws here, the outer catch swallows it, and the empty
                                // musicList leads to the no_audios message below.
                                JSONArray items = audiolist.getJSONObject("response").getJSONArray("items");
                                for (int k=0;k<items.length();k++){
                                    JSONObject thisItem = items.getJSONObject(k);
                                    // First attempt uses the trimmed title and artist and the
                                    // genre named by genre_id. If any of those reads or calls
                                    // throws, the catch builds the item again from the raw title
                                    // and artist with getGenre(""). If that also throws, for
                                    // example when url is missing, the exception leaves the loop
                                    // through the outer catch, so the items after it are dropped
                                    // and the ones before it stay.
                                    try{
                                        musicList.add(new AudioListItem(
                                                uu.removeSpacesFromString(thisItem.getString("title")),
                                                uu.removeSpacesFromString(thisItem.getString("artist")),
                                                thisItem.getString("url"), thisItem.getString("id"), thisItem.getString("owner_id"),
                                                true,
                                                uu.formatTime(thisItem.getString("duration")), DataController.getGenre(thisItem.getString("genre_id"))));
                                    }catch (Exception e){
                                        musicList.add(new AudioListItem(
                                                thisItem.getString("title"),
                                                thisItem.getString("artist"),
                                                thisItem.getString("url"), thisItem.getString("id"), thisItem.getString("owner_id"),
                                                true,
                                                uu.formatTime(thisItem.getString("duration")), DataController.getGenre("")));
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Even an empty result sets loaded and replaces dc.preparedSongList
                            // and the adapter, so the search item appears over an empty list.
                            try{
                                if(musicList.isEmpty()){
                                    uu.showError(lw,SRL, pb, t, refresh, R.string.no_audios);
                                }else{
                                    // Asks the activity to rebuild its menu so that
                                    // onCreateOptionsMenu can add the search item.
                                    getActivity().invalidateOptionsMenu();
                                    SRL.setVisibility(View.VISIBLE); lw.setVisibility(View.VISIBLE);
                                    SRL.setEnabled(true);
                                }
                                loaded = true;
                                // dc.preparedSongList gets the same list object that is passed to
                                // the adapter.
                                dc.preparedSongList = musicList;
                                pb.setVisibility(View.GONE);
                                SRL.setRefreshing(false);
                                adapter = new AudioListAdapter(getActivity(), musicList);
                                lw.setAdapter(adapter);
                            }catch (Exception e){}
                        }

                        // A timeout, a dropped connection or a server error shows the message
                        // and the refresh button, which loads again.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A failure with a non-JSON body is sent on to the JSON overload, so
                            // both kinds of failure show the same no_internet message.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                }
            }
        }, 0);

    }
    /**
     * Adds the search item only when loaded is true. Item 0 of options_menu must carry a
     * SearchView as its action view for the cast below.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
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
                    // The list is filtered on every change of the text, not on submit; typing "ab"
                    // filters by "a" and then by "ab".
                    adapter.getFilter().filter(text_new);
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String text) {
                    // Returning true marks the submit as handled, so the SearchView takes no
                    // default action; the list has already been filtered by then.
                    return true;
                }
            });
            menu.getItem(0).setVisible(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the view hierarchy in place for the new configuration, keeping this fragment
        // instance, its adapter and its loaded state.
        super.onConfigurationChanged(newConfig);
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView()
        );
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // Old children are dropped before the layout is inflated into the same container.
        viewGroup.removeAllViewsInLayout();
        // With a non-null root and no attach flag, inflate attaches the layout and returns that
        // root, so rootView becomes the fragment's own view group, and findViewById in initUI
        // still finds the new children.
        rootView = inflater.inflate(R.layout.fragment_music, viewGroup);
        initUI();
    }

    /**
     * Binds the view fields to the current rootView and sets the listeners; it is called once from
     * onCreateView and again after each configuration change.
     */
    private void initUI(){
        // Reads the position from the old lw before it is replaced; on the first call created is
        // false and lw is not yet set, so this step is skipped.
        if(created)
            scrollPosition = lw.getFirstVisiblePosition();
        lw = (ListView) rootView.findViewById(R.id.list_view);
        pb = (ProgressBar) rootView.findViewById(R.id.progress_music);
        t = (TextView) rootView.findViewById(R.id.audios_msg);
        SRL = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);
        refresh = (Button) rootView.findViewById(R.id.refresh);
        // Once loaded, the existing adapter and scroll position are put on the new views without a
        // new request; a load still running starts again below.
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
        // Lets the activity call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_music, container, false);
        initUI();
        // The title is the second entry of nav_drawer_items.
        getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
        // The first onCreateView of this instance fetches; a later one reuses adapter through
        // initUI, which fetches again only if a load was still running.
        if(!created) {
            getActivity().invalidateOptionsMenu();
            refreshContent(SRL, t, lw, pb, refresh);
            created = true;
        }
        return rootView;
    }
}
