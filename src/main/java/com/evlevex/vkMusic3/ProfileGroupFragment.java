/*
 * Shows a VK community's profile (avatar, name, a link that opens the community page in a browser)
 * with two tabs, audio tracks and members, each loaded from the VK API into a ListView. Tab
 * clicks, swipe-to-refresh and the retry button all end in refreshMusicContent or
 * refreshMembersContent, which post a request whose callbacks fill a cached adapter only if that
 * tab is still selected. Shared fields hold the selected tab (0 music, 1 members), whether the
 * last load succeeded, both adapters and their scroll positions. A search item appears in the
 * options menu only after a load, and filters the visible tab's adapter. On a configuration change
 * the layout is inflated again and initUI rewires the new views and restores the cached page
 * instead of reloading it.
 */
package com.evlevex.vkMusic3;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.evlevex.vkMusic3.adapter.AudioListAdapter;
import com.evlevex.vkMusic3.adapter.FriendsGroupsListAdapter;
import com.evlevex.vkMusic3.model.AudioListItem;
import com.evlevex.vkMusic3.model.FriendsGroupsListItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built with the three-argument constructor, which stores group id, name and avatar URL as
 * arguments that onCreate reads back.
 */
public class ProfileGroupFragment extends Fragment {
    String gName = "";
    TextView groupName;
    LinearLayout profile;
    TextView t;
    /**
     * Starts as DataController.avatarUrl and is replaced by the constructor or by onCreate.
     */
    String avatarUrl = DataController.avatarUrl;
    String gID;
    UIUtils uu = new UIUtils();
    ListView lw;
    ProgressBar pb;
    SwipeRefreshLayout SRL;
    Button refresh;
    /**
     * True once a load of the selected tab has succeeded, including one that returned no items;
     * gates the search item in onCreateOptionsMenu and, with canClick, the tab buttons.
     */
    boolean loaded = false;
    ImageView profileAvatar;
    Button music;
    Button members;
    /**
     * 0 for the music tab and 1 for the members tab; load callbacks compare against it so a late
     * response for the other tab is dropped.
     */
    int selectedPage;
    LinearLayout openInBrowser;
    /**
     * Kept in a field so the header's hidden or shown state set by the search item survives the
     * layout rebuild in onConfigurationChanged.
     */
    int profileVisibility = View.VISIBLE;
    AudioListAdapter adapterMusic;
    FriendsGroupsListAdapter adapterMembers;
    /**
     * Set after the first onCreateView; initUI reads it to tell a first build from a rebuild.
     */
    boolean created = false;
    View rootView;
    /**
     * Becomes true at the end of the first refresh run, so tab clicks work while a load is still
     * running and loaded is false.
     */
    boolean canClick = false;
    /**
     * First visible row of each tab's list, saved when leaving the tab or rebuilding and restored
     * with setSelection.
     */
    int scrollMusic = 0;
    int scrollMembers = 0;
    /**
     * Last query typed while the music tab was shown; initUI applies it again to the music adapter
     * after a rebuild.
     */
    String searchQuery = "";
    DataController dc;
    /**
     * Replaced on each music response and also handed to dc.preparedSongList.
     */
    ArrayList<AudioListItem> musicList = new ArrayList<AudioListItem>();

    public ProfileGroupFragment(String gID, String gName, String avatarUrl) {
        this.gID = gID;
        this.gName = gName;
        this.avatarUrl = avatarUrl;
        // Kept as arguments too, so that a fragment that the system re-creates gets them back.
        Bundle args = new Bundle();
        args.putStringArray("args", new String[] {gID, gName, avatarUrl});
        setArguments(args);
    }

    public ProfileGroupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by the three-argument constructor; the no-argument
        // constructor sets none.
        String[] args = getArguments().getStringArray("args");
        gID = args[0];
        gName = args[1];
        avatarUrl = args[2];
    }

    /**
     * Hides the list, message, retry button and swipe layout, and stops and disables the swipe
     * spinner, so the progress bar is the only indicator while the first load of a tab runs.
     */
    public void showProgress(){
        refresh.setVisibility(View.GONE);
        SRL.setRefreshing(false);
        SRL.setVisibility(View.GONE);
        SRL.setEnabled(false);
        pb.setVisibility(View.VISIBLE);
        lw.setVisibility(View.GONE);
        t.setVisibility(View.GONE);
    }
    /**
     * Must run before selectedPage changes, so the position is stored for the tab being left;
     * values other than 0 and 1 store nothing.
     */
    public void saveScrollPositions() {
        switch (selectedPage) {
            case 0:
                scrollMusic = lw.getFirstVisiblePosition();
                break;
            case 1:
                scrollMembers = lw.getFirstVisiblePosition();
                break;
        }
    }

    /**
     * Fills the header and wires the browser link and both tab buttons to the views found by
     * initUI, so it runs again on every rebuild.
     */
    public void setProfileInfo() {
        uu.setImage(avatarUrl, profileAvatar, R.drawable.user_placeholder_dark, getActivity());
        groupName.setText(gName);

        openInBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/club" + gID));
                startActivity(browserIntent);
            }
        });

        music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScrollPositions();
                // The non-short-circuit OR gives the same result as ||; clicks do nothing before
                // the first refresh run has finished.
                if ((loaded | canClick)) {
                    //when music refresh
                    SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshMusicContent(SRL, t, lw, pb, refresh);
                        }
                    });

                    selectedPage = 0;
                    // No cached adapter means this tab was never loaded, or its response arrived
                    // while the other tab was selected and was dropped, so it loads now.
                    if (adapterMusic == null) {
                        showProgress();
                        refreshMusicContent(SRL, t, lw, pb, refresh);
                    } else if (!(lw.getAdapter() == adapterMusic)) {
                        lw.setAdapter(adapterMusic);
                        lw.setSelection(scrollMusic);
                        // An empty cached result shows the no-audio message with a retry button
                        // instead of an empty list.
                        if (adapterMusic.isEmpty()) {
                            uu.showError(lw, SRL, pb, t, refresh, R.string.no_audios);
                            refresh.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refreshMusicContent(SRL, t, lw, pb, refresh);
                                }
                            });
                        }
                        else uu.showList(lw, SRL, pb, t, refresh);
                    }

                    // The clicked tab gets style_8 and the other style_7, matching initUI.
                    members.setBackgroundResource(R.drawable.my_button_style_7);
                    music.setBackgroundResource(R.drawable.my_button_style_8);
                }
            }
        });

        members.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScrollPositions();
                if ((loaded | canClick)) {
                    //when members refresh
                    SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshMembersContent(SRL, t, lw, pb, refresh);
                        }
                    });
                    selectedPage = 1;
                    // Same three cases as the music tab: load when never cached, swap in the
                    // cached adapter, or leave the shown list alone.
                    if (adapterMembers == null) {
                        showProgress();
                        refreshMembersContent(SRL, t, lw, pb, refresh);
                    } else if (!(lw.getAdapter() == adapterMembers)) {
                        lw.setAdapter(adapterMembers);
                        lw.setSelection(scrollMembers);
                        if (adapterMembers.isEmpty()) {
                            uu.showError(lw, SRL, pb, t, refresh, R.string.no_members);
                            refresh.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refreshMembersContent(SRL, t, lw, pb, refresh);
                                }
                            });
                        }
                        else uu.showList(lw, SRL, pb, t, refresh);
                    }

                    // Members is now the style_8 tab.
                    members.setBackgroundResource(R.drawable.my_button_style_8);
                    music.setBackgroundResource(R.drawable.my_button_style_7);
                }
            }
        });
    }

    /**
     * The views are passed in and captured as finals, so the callbacks update the views that
     * existed when the load began. The body is posted with no delay on the calling thread's
     * Handler, so it runs after the current callback returns rather than inside it.
     */
    private void refreshMusicContent(final SwipeRefreshLayout SRL, final TextView t, final ListView lw, final ProgressBar pb, final Button refresh) {


        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The retry button reloads the music tab from now on, whether this run ends in an
                // error or not.
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pb.setVisibility(View.VISIBLE);
                        refreshMusicContent(SRL, t, lw, pb, refresh);
                    }
                });
                // With loaded false, invalidateOptionsMenu rebuilds the menu without the search
                // item until this load succeeds.
                loaded = false;
                canClick = false;
                getActivity().invalidateOptionsMenu();

                // Without a network the request is not sent; the no-internet message and the retry
                // button wired above are shown instead.
                if (!Network.IsNetworkStatusAvialable(getActivity())) {
                    uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                } else {
                    refresh.setVisibility(View.GONE);
                    t.setVisibility(View.GONE);

                    RequestParams params = new RequestParams();
                    // The minus sign is how the VK API marks a community, rather than a user, as
                    // the audio owner; count asks for up to 6000 tracks.
                    params.put("owner_id", "-"+gID);
                    params.put("count","6000");
                    params.put("access_token", dc.token);
                    params.put("v", "5.30");
                    HttpClientVk.post("audio.get", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onProgress(int current, int total) {
                            // Scales the progress bar to the byte counts reported by the HTTP
                            // client.
                            pb.setMax(total);
                            pb.setProgress(current);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject audiolist) {
                            // A fresh list for each response, so the current adapter keeps showing
                            // the old data until it is replaced below, and a second response does
                            // not add to the first one's list.
                            musicList = new ArrayList<AudioListItem>();
                            try {
                                // A missing response or items key throws here and leaves musicList
                                // empty, which leads to the no-audio message below.
                                JSONArray items = audiolist.getJSONObject("response").getJSONArray("items");
                                for (int k = 0; k < items.length(); k++) {
                                    JSONObject thisItem = items.getJSONObject(k);

                                    String genre;
                                    try {
                                        // A track without genre_id, or whose lookup throws, gets
                                        // the genre for an empty id.
                                        genre = dc.getGenre(thisItem.getString("genre_id"));
                                    } catch (Exception e) {
                                        genre = dc.getGenre("");
                                    }
                                    // Any track lacking one of these fields throws, which ends the
                                    // loop; tracks parsed before it are kept.
                                    musicList.add(new AudioListItem(uu.removeSpacesFromString(thisItem.getString("title")), uu.removeSpacesFromString(thisItem.getString("artist")),
                                            thisItem.getString("url"), thisItem.getString("id"), thisItem.getString("owner_id"), true,
                                            uu.formatTime(thisItem.getString("duration")), genre));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // If the members tab was selected meanwhile, the response is
                                // dropped and adapterMusic stays as it was.
                                if (selectedPage == 0) {
                                    if (musicList.isEmpty()) {
                                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_audios);
                                    } else {
                                        getActivity().invalidateOptionsMenu();
                                        SRL.setVisibility(View.VISIBLE);
                                        lw.setVisibility(View.VISIBLE);
                                        SRL.setEnabled(true);
                                        SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                            @Override
                                            public void onRefresh() {
                                                refreshMusicContent(SRL, t, lw, pb, refresh);
                                            }
                                        });
                                    }

                                    // Set for an empty result too, so the search item shows and
                                    // tab clicks treat the load as done.
                                    loaded = true;

                                    dc.preparedSongList = musicList;
                                    pb.setVisibility(View.GONE);
                                    SRL.setRefreshing(false);

                                    // The adapter is built even for an empty list, so a later
                                    // switch back to this tab finds it and shows the no-audio
                                    // message without another request.
                                    adapterMusic = new AudioListAdapter(getActivity(), musicList);
                                    lw.setAdapter(adapterMusic);
                                }
                            } catch (Exception e) {
                            }
                        }

                        // A timeout, a dropped connection or a server error shows the message and
                        // the refresh button, which loads this page again.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Only the tab still selected shows the error; a failure for the other
                            // tab leaves the screen alone.
                            if (selectedPage == 0) uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Failures whose body is not JSON go through the same handling with no
                            // error object.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                }
                // Runs right after the request is handed to the client or the no-internet error is
                // shown, not after the response.
                canClick = true;
            }
        }, 0);

    }

    /**
     * Works like refreshMusicContent but requests the community's members, and builds a new local
     * list on each run.
     */
    private void refreshMembersContent(final SwipeRefreshLayout SRL, final TextView t, final ListView lw, final ProgressBar pb, final Button refresh) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pb.setVisibility(View.VISIBLE);
                        // The retry button now reloads the members tab.
                        refreshMembersContent(SRL, t, lw, pb, refresh);
                    }
                });
                loaded = false;
                canClick = false;
                getActivity().invalidateOptionsMenu();

                if (!Network.IsNetworkStatusAvialable(getActivity())) {
                    uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                } else {
                    final ArrayList<FriendsGroupsListItem> membersList = new ArrayList<FriendsGroupsListItem>();

                    refresh.setVisibility(View.GONE);
                    t.setVisibility(View.GONE);

                    RequestParams params = new RequestParams();
                    // Asks for up to 1000 members with their 100-pixel photo URL, which each list
                    // item needs.
                    params.put("group_id", gID);
                    params.put("fields","photo_100");
                    params.put("count", 1000);
                    params.put("access_token", dc.token);
                    params.put("v", "5.30");
                    HttpClientVk.post("groups.getMembers", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onProgress(int current, int total) {
                            pb.setMax(total);
                            pb.setProgress(current);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject memberslist) {
                            try {
                                // As for music, a missing key or a member without one of the read
                                // fields ends parsing with what was gathered so far.
                                JSONArray items = memberslist.getJSONObject("response").getJSONArray("items");
                                for (int k = 0; k < items.length(); k++) {
                                    JSONObject thisItem = items.getJSONObject(k);
                                    // Each row shows "first last" as the title and "ID: " plus the
                                    // id as the subtitle, with the id and photo URL for the
                                    // adapter.
                                    membersList.add(new FriendsGroupsListItem(thisItem.getString("first_name") + " " + thisItem.getString("last_name"),
                                            "ID: " + thisItem.getString("id"), thisItem.getString("id"),thisItem.getString("photo_100"), true));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // Dropped if the music tab was selected before the response came
                                // back.
                                if (selectedPage == 1) {
                                    if (membersList.isEmpty()) {
                                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_members);
                                    } else {
                                        getActivity().invalidateOptionsMenu();
                                        SRL.setVisibility(View.VISIBLE);
                                        lw.setVisibility(View.VISIBLE);
                                        SRL.setEnabled(true);
                                        SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                            @Override
                                            public void onRefresh() {
                                                refreshMembersContent(SRL, t, lw, pb, refresh);
                                            }
                                        });
                                    }

                                    // Set even for an empty list, like the music load.
                                    loaded = true;

                                    pb.setVisibility(View.GONE);
                                    SRL.setRefreshing(false);

                                    adapterMembers = new FriendsGroupsListAdapter(getActivity(), membersList);
                                    lw.setAdapter(adapterMembers);
                                }
                            } catch (Exception e) {
                            }
                        }

                        // A timeout, a dropped connection or a server error shows the message and
                        // the refresh button, which loads this page again.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Shown only while the members tab is still selected.
                            if (selectedPage == 1) uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                }
                canClick = true;
            }
        }, 0);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // invalidateOptionsMenu calls elsewhere re-run this method, so the search item comes and
        // goes with loaded.
        if (loaded) {

            inflater.inflate(R.menu.options_menu, menu);
            // Expects the first item of options_menu to hold a SearchView as its action view.
            final SearchView sv = (SearchView) menu.getItem(0).getActionView();

            menu.getItem(0).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // While searching, the header is hidden and swipe-to-refresh is off so a swipe
                    // does not reload under the filter; collapsing restores both.
                    SRL.setEnabled(false);
                    profileVisibility = View.GONE;
                    profile.setVisibility(profileVisibility);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    SRL.setEnabled(true);
                    profileVisibility = View.VISIBLE;
                    profile.setVisibility(profileVisibility);
                    return true;
                }
            });


            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String text_new) {
                    // Filters the visible tab on each keystroke; only the music query is kept in
                    // searchQuery for reuse after a rebuild.
                    if (selectedPage == 0) {
                        adapterMusic.getFilter().filter(text_new);
                        searchQuery = text_new;
                    } else if (selectedPage == 1) {
                        adapterMembers.getFilter().filter(text_new);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String text) {

                    // Returns true with nothing else to do, since filtering already happened as
                    // the text changed.
                    return true;
                }
            });

            menu.getItem(0).setVisible(true);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new layout's header starts with its layout default visibility, so the value from the
        // search item is applied again once it exists.
        int pv = profileVisibility;

        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());

        profile.setVisibility(pv);
        profileVisibility = pv;

    }

    /**
     * With a parent given, inflate attaches the new layout to it and returns that parent, so
     * rootView stays the fragment's outer view and initUI finds the new children inside it.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();

        rootView = inflater.inflate(R.layout.fragment_profile_group, viewGroup);
        initUI();
    }

    private void initUI() {
        // Runs before lw is reassigned, so the scroll position comes from the list that is about
        // to be replaced.
        if (created) {
            saveScrollPositions();
        }
        lw = (ListView) rootView.findViewById(R.id.list_view);
        pb = (ProgressBar) rootView.findViewById(R.id.progress_music);
        t = (TextView) rootView.findViewById(R.id.audios_msg);
        SRL = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);
        refresh = (Button) rootView.findViewById(R.id.refresh);

        groupName = (TextView) rootView.findViewById(R.id.profile_group_name);
        profileAvatar = (ImageView) rootView.findViewById(R.id.profile_avatar);
        music = (Button) rootView.findViewById(R.id.profile_btn_music);
        members = (Button) rootView.findViewById(R.id.profile_btn_members);
        profile = (LinearLayout) rootView.findViewById(R.id.profile_info);
        openInBrowser = (LinearLayout) rootView.findViewById(R.id.open_in_browser);

        setProfileInfo();

        // Re-runs the last music query on the cached adapter, such as the text typed before a
        // rotation.
        if (adapterMusic != null) adapterMusic.getFilter().filter(searchQuery);
        // Points dc.preparedSongList at this fragment's music list again on every build.
        dc.preparedSongList = musicList;

        // Music is marked as the current tab by default; on a rebuild the switch below sets both
        // buttons for the tab in use.
        music.setBackgroundResource(R.drawable.my_button_style_8);

        // created is true only on rebuilds (rotation or a later onCreateView). The cached adapter
        // of the selected page is restored instead of reloading, unless a load was still running.
        if (created) {
            uu.showList(lw, SRL, pb, t, refresh);
            // A load still running answers the views it was given, which are gone now, so the
            // selected page loads again into these (below, in its case).

            switch (selectedPage) {
                case 0:
                    members.setBackgroundResource(R.drawable.my_button_style_7);
                    music.setBackgroundResource(R.drawable.my_button_style_8);

                    // The adapter may be null if this tab never loaded, in which case the load
                    // below fills the list.
                    lw.setAdapter(adapterMusic);
                    lw.setSelection(scrollMusic);
                    if (!loaded) {
                        showProgress();
                        refreshMusicContent(SRL, t, lw, pb, refresh);
                    }

                    SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshMusicContent(SRL, t, lw, pb, refresh);
                        }
                    });

                    // Without a network the no-internet message replaces the restored list and the
                    // retry button reloads this tab.
                    if (!Network.IsNetworkStatusAvialable(getActivity())) {
                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                        refresh.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pb.setVisibility(View.VISIBLE);
                                refreshMusicContent(SRL, t, lw, pb, refresh);
                            }
                        });
                    }
                    break;
                case 1:
                    members.setBackgroundResource(R.drawable.my_button_style_8);
                    music.setBackgroundResource(R.drawable.my_button_style_7);

                    // Null when the members tab has not loaded yet, which the load below handles.
                    lw.setAdapter(adapterMembers);
                    lw.setSelection(scrollMembers);
                    if (!loaded) {
                        showProgress();
                        refreshMembersContent(SRL, t, lw, pb, refresh);
                    }

                    SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshMembersContent(SRL, t, lw, pb, refresh);
                        }
                    });

                    // Same offline handling as the music tab, with retry reloading members.
                    if (!Network.IsNetworkStatusAvialable(getActivity())) {
                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                        refresh.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pb.setVisibility(View.VISIBLE);
                                refreshMembersContent(SRL, t, lw, pb, refresh);
                            }
                        });
                    }
                    break;
            }

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // Inflated without attaching, since the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_profile_group, container, false);

        initUI();

        // The header is shown again each time the view is created, and the shared title is set.
        profileVisibility = View.VISIBLE;
        profile.setVisibility(profileVisibility);
        getActivity().setTitle(getResources().getString(R.string.title_profile));

        // The first load runs once per fragment instance; later calls rely on initUI to restore
        // cached data, or to load again a page whose load was still running.
        if (!created) {
            // Rebuilds the menu while loaded is false, so the search item stays hidden until the
            // first load succeeds.
            getActivity().invalidateOptionsMenu();

            selectedPage = 0;
            refreshMusicContent(SRL, t, lw, pb, refresh);
            // Set after the load is posted but before its body runs, since refreshMusicContent
            // only queues the work.
            created = true;
        }

        return rootView;
    }
}
