/*
 * Shows one user's profile header and three lists (audios, friends, groups) that share a single
 * ListView, SwipeRefreshLayout, ProgressBar, message TextView and refresh Button. Each refresh
 * method posts a Runnable that checks the network, sends one request and, on success, builds a new
 * adapter and attaches it only if its page is still the one in selectedPage. The page buttons save
 * the current page's scroll position, switch selectedPage, and either reuse a stored adapter or
 * start a load. The flags loaded, canClick and created, together with selectedPage, are shared by
 * the buttons, the response callbacks, the options menu and initUI. On a configuration change the
 * layout is inflated again into the same container, and initUI rebinds every view field and
 * restores the selected page.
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

public class ProfileUserFragment extends Fragment {
    /**
     * Owner id of the shown profile. It is sent as owner_id or user_id, compared with dc.userID to
     * choose the add button, and appended to the profile address opened in the browser.
     */
    String uID;
    String uName = "";
    ListView lw;
    Button music;
    Button friends;
    Button groups;
    LinearLayout openInBrowser;
    LinearLayout profile;
    ImageView profileAvatar;
    /**
     * Stays null until a music response is handled while page 0 is selected. While it is null, the
     * music button starts a load instead of reusing a list.
     */
    AudioListAdapter adapterMusic;
    /**
     * Shared data holder. It supplies the access token, the signed-in user's id and genre names,
     * and it receives the loaded song list as preparedSongList.
     */
    DataController dc;
    FriendsGroupsListAdapter adapterFriends;
    FriendsGroupsListAdapter adapterGroups;
    /**
     * Starts from the shared default and is replaced by the constructor and again by onCreate from
     * the arguments.
     */
    String avatarUrl = DataController.avatarUrl;
    UIUtils uu = new UIUtils();
    /**
     * Set to false when each load starts and to true once a response for the still-selected page
     * is handled, even when that list is empty. The options menu is inflated only while it is
     * true.
     */
    boolean loaded = false;
    View rootView;
    TextView t;
    ProgressBar pb;
    Button refresh;
    SwipeRefreshLayout SRL;
    TextView userName;
    /**
     * Remembers whether the search action has hidden the header, so onConfigurationChanged can
     * apply the same state to the newly inflated header.
     */
    int profileVisibility = View.VISIBLE;
    /**
     * 0 is music, 1 is friends and 2 is groups. Late responses and the search filter check it
     * before they touch the list.
     */
    int selectedPage;
    /**
     * False until the first onCreateView has posted its music load. After that, initUI saves the
     * old scroll position and restores the selected page each time the views are rebuilt.
     */
    boolean created = false;
    /**
     * Set to false and then back to true within one run of a load Runnable, so it is false only
     * before the first load has run. From then on it lets page buttons act even while loaded is
     * false.
     */
    boolean canClick = false;
    /**
     * First visible row of each page. saveScrollPositions stores it and setSelection restores it
     * when that page's adapter is attached again.
     */
    int scrollMusic=0;
    int scrollFriends=0;
    int scrollGroups=0;
    /**
     * Last filter text typed on the music page. initUI applies it again to adapterMusic after a
     * rebuild, and the friends and groups filters do not store theirs.
     */
    String searchQuery = "";
    /**
     * Replaced by a new list on each music response and handed to dc.preparedSongList, both there
     * and in initUI.
     */
    ArrayList<AudioListItem> musicList = new ArrayList<AudioListItem>();

    /**
     * Stores the three values in the fields and in the argument bundle. onCreate reads them back
     * by index 0, 1 and 2, so the array order here must stay uID, uName, avatarUrl.
     */
    public ProfileUserFragment(String uID, String uName, String avatarUrl) {
        this.uID = uID;
        this.uName = uName;
        this.avatarUrl = avatarUrl;
        // Kept as arguments too, so that a fragment that the system re-creates gets them back.
        Bundle args = new Bundle();
        args.putStringArray("args", new String[] {uID, uName, avatarUrl});
        setArguments(args);
    }

    /**
     * Used when the system re-creates the fragment. The fields are then filled only by onCreate
     * from the saved arguments.
     */
    public ProfileUserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the bundle written by the three-argument constructor. Without it, getArguments
        // gives no array to read from.
        String[] args = getArguments().getStringArray("args");
        uID = args[0];
        uName = args[1];
        avatarUrl = args[2];
    }

    /**
     * Hides every content view except the progress bar. Pull-to-refresh is disabled, so a swipe
     * cannot start a second load while the spinner shows.
     */
    public void showProgress() {
        refresh.setVisibility(View.GONE);
        SRL.setRefreshing(false);
        SRL.setVisibility(View.GONE);
        SRL.setEnabled(false);
        pb.setVisibility(View.VISIBLE);
        lw.setVisibility(View.GONE);
        t.setVisibility(View.GONE);
    }

    /**
     * Stores the first visible row under the page that is still selected. Each page button calls
     * this before it changes selectedPage, otherwise the position would be saved under the new
     * page. Any other value of selectedPage stores nothing.
     */
    public void saveScrollPositions(){
        switch(selectedPage)
        {
            case 0:
                scrollMusic=lw.getFirstVisiblePosition();
                break;
            case 1:
                scrollFriends=lw.getFirstVisiblePosition();
                break;
            case 2:
                scrollGroups=lw.getFirstVisiblePosition();
                break;
        }
    }

    /**
     * Fills the header and installs the click listeners. initUI calls this after every inflation,
     * because the listeners belong to the view objects it has just looked up.
     */
    public void setProfileInfo() {
        uu.setImage(avatarUrl, profileAvatar, R.drawable.user_placeholder_dark, getActivity());
        userName.setText(uName);

        openInBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the profile address by appending uID, for example id1 for uID "1", and
                // hands it to any app that can view it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/id" + uID));
                startActivity(browserIntent);

            }
        });
        music.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveScrollPositions();
                // Both flags are evaluated and the click acts if either is true. Because canClick
                // turns true at the end of the first posted load, only clicks that come before
                // that load has run are dropped.
                if (loaded | canClick) {
                    // Swiping is pointed at the music load first, so a pull while this page shows
                    // reloads music and not the page shown before.
                    SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshMusicContent(SRL, t, lw, pb, refresh);
                        }
                    });
                    selectedPage = 0;
                    // A null adapter means no music response has been handled on this page yet, so
                    // the load starts behind the progress bar.
                    if (adapterMusic == null) {
                        showProgress();
                        refreshMusicContent(SRL, t, lw, pb, refresh);
                    } else {
                        // The adapter is attached again only when another page's adapter is
                        // showing. Pressing the button of the page already shown keeps the list
                        // and its scroll position as they are.
                        if (lw.getAdapter() != adapterMusic) {
                            lw.setAdapter(adapterMusic);
                            lw.setSelection(scrollMusic);
                            // An adapter that has already been loaded but is empty shows the
                            // message, and the refresh button is wired to load music again.
                            if (adapterMusic.isEmpty() == true) {
                                uu.showError(lw, SRL, pb, t, refresh, R.string.no_audios);
                                refresh.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshMusicContent(SRL, t, lw, pb, refresh);

                                    }
                                });
                            } else {
                                uu.showList(lw, SRL, pb, t, refresh);
                            }


                        }
                    }

                    // The selected page's button gets my_button_style_8 and the other two get
                    // my_button_style_7. The friends and groups handlers below do the same for
                    // their own buttons.
                    friends.setBackgroundResource(R.drawable.my_button_style_7);
                    groups.setBackgroundResource(R.drawable.my_button_style_7);
                    music.setBackgroundResource(R.drawable.my_button_style_8);
                }
            }
        });
        friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScrollPositions();
                if (loaded | canClick) {
                    SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshFriendsContent(SRL, t, lw, pb, refresh);
                        }
                    });
                    selectedPage = 1;
                    if (adapterFriends == null) {
                        showProgress();
                        refreshFriendsContent(SRL, t, lw, pb, refresh);
                    } else {

                        if (lw.getAdapter() != adapterFriends) {
                            lw.setAdapter(adapterFriends);
                            lw.setSelection(scrollFriends);
                            if (adapterFriends.isEmpty() == true) {
                                uu.showError(lw, SRL, pb, t, refresh, R.string.no_friends);
                                refresh.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshFriendsContent(SRL, t, lw, pb, refresh);
                                    }
                                });
                            } else {
                                uu.showList(lw, SRL, pb, t, refresh);
                            }
                        }
                    }

                    friends.setBackgroundResource(R.drawable.my_button_style_8);
                    groups.setBackgroundResource(R.drawable.my_button_style_7);
                    music.setBackgroundResource(R.drawable.my_button_style_7);
                }
            }
        });
        groups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScrollPositions();
                if (loaded | canClick) {
                    SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshGroupsContent(SRL, t, lw, pb, refresh);
                        }
                    });
                    selectedPage = 2;
                    if (adapterGroups == null) {
                        showProgress();
                        refreshGroupsContent(SRL, t, lw, pb, refresh);
                    } else {

                        if (lw.getAdapter() != adapterGroups) {
                            lw.setAdapter(adapterGroups);
                            lw.setSelection(scrollGroups);
                            if (adapterGroups.isEmpty() == true) {
                                uu.showError(lw, SRL, pb, t, refresh, R.string.no_groups);
                                refresh.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshGroupsContent(SRL, t, lw, pb, refresh);
                                    }
                                });
                            } else {
                                uu.showList(lw, SRL, pb, t, refresh);
                            }
                        }
                    }

                    friends.setBackgroundResource(R.drawable.my_button_style_7);
                    groups.setBackgroundResource(R.drawable.my_button_style_8);
                    music.setBackgroundResource(R.drawable.my_button_style_7);
                }
            }
        });
    }

    /**
     * The views are passed as final parameters, so every callback of this load uses the views that
     * were current when it was called. After a rebuild, initUI starts a new call with the new
     * views. The work is posted with a delay of 0 on a Handler of the calling thread, so it runs
     * on a later pass of that thread's message loop and not inside the caller.
     */
    private void refreshMusicContent(final SwipeRefreshLayout SRL,
                                     final TextView t,
                                     final ListView lw,
                                     final ProgressBar pb,
                                     final Button refresh) {
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each load points the refresh button at itself, so after an error the button
                // reloads this page and not whichever page wired it last.
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pb.setVisibility(View.VISIBLE);
                        refreshMusicContent(SRL, t, lw, pb, refresh);
                    }
                });
                // With loaded false, invalidateOptionsMenu makes onCreateOptionsMenu skip the
                // search menu until a non-empty list arrives and invalidates the menu again.
                loaded = false;
                canClick = false;
                getActivity().invalidateOptionsMenu();
                // Without a network only the message is shown and no request is sent. canClick is
                // still set to true at the end of this run.
                if (!Network.IsNetworkStatusAvialable(getActivity())) {
                    uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                } else {
                    refresh.setVisibility(View.GONE);
                    t.setVisibility(View.GONE);
                    RequestParams params = new RequestParams();
                    params.put("owner_id", uID);
                    // Asks for up to 6000 audios in a single response, with no paging.
                    params.put("count", "6000");
                    params.put("access_token", dc.token);
                    params.put("v", "5.30");
                    HttpClientVk.post("audio.get", params, new JsonHttpResponseHandler() {
                        // Scales the progress bar to the transfer counts that the HTTP client
                        // reports. For example, current 512 of total 2048 shows a quarter.
                        @Override
                        public void onProgress(int current, int total) {

                            pb.setMax(total);
                            pb.setProgress(current);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject audiolist) {
                            // A fresh list object for each response, so a list already given to
                            // an adapter or to dc is not changed by it, and a second response does
                            // not add to the first one's list.
                            musicList = new ArrayList<AudioListItem>();
                            // Items from another user's profile get an add button, and items on
                            // the signed-in user's own profile do not.
                            boolean addButton = true;
                            boolean ownProfile = dc.userID.equals(uID);
                            try {
                                // Own audios get no "add" button
                                if (ownProfile == true) {
                                    addButton = false;
                                }
                                // If the response object or its items array is missing, the outer
                                // catch leaves musicList empty, and the no_audios message is shown
                                // below.
                                JSONArray items = audiolist
                                        .getJSONObject("response")
                                        .getJSONArray("items");
                                String genre;
                                for (int k = 0; k < items.length(); k++) {
                                    JSONObject thisItem = items.getJSONObject(k);
                                    // A missing genre_id, or a failing lookup, falls back to the
                                    // genre for an empty id, so one item's genre never drops the
                                    // item.
                                    try {
                                        genre = dc.getGenre(thisItem.getString("genre_id"));
                                    } catch (Exception e1) {
                                        genre = dc.getGenre("");
                                    }
                                    // An item with a missing field is left out; the others are kept.
                                    try {
                                        musicList.add(
                                                new AudioListItem(
                                                        uu.removeSpacesFromString(thisItem.getString("title")),
                                                        uu.removeSpacesFromString(thisItem.getString("artist")),
                                                        thisItem.getString("url"),
                                                        thisItem.getString("id"),
                                                        thisItem.getString("owner_id"),
                                                        addButton,
                                                        uu.formatTime(thisItem.getString("duration")),
                                                        genre));
                                    } catch (Exception e1) {
                                    }
                                }
                            } catch (Exception e1) {
                            }
                            // The list is applied only if music is still selected. A response that
                            // arrives after the user has switched pages is dropped, and then
                            // adapterMusic, loaded and preparedSongList keep their previous
                            // values.
                            try {
                                if (selectedPage == 0) {
                                    if (musicList.isEmpty()) {
                                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_audios);
                                    } else {
                                        // The menu is invalidated again so that, now that loaded
                                        // will be true, the search item can appear.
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
                                    // These steps run for an empty list as well. The stored
                                    // adapter then makes later music clicks show the empty message
                                    // without loading again.
                                    loaded = true;
                                    dc.preparedSongList = musicList;
                                    pb.setVisibility(View.GONE);
                                    SRL.setRefreshing(false);
                                    // A new adapter is built for each response, so any earlier
                                    // filter text is not applied to it here; only initUI applies
                                    // searchQuery again.
                                    adapterMusic = new AudioListAdapter(getActivity(), musicList);
                                    lw.setAdapter(adapterMusic);
                                }
                            } catch (Exception e1) {

                            }
                        }

                        // A timeout, a dropped connection or a server error shows the message and
                        // the refresh button, which loads this page again.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            if (selectedPage == 0) uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A body that is not JSON is forwarded to the JSON failure handler
                            // with a null object, so both kinds of failure show the same message.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                    });
                }
                // Runs right after the request is sent, before any response, and also after the
                // no-network branch.
                canClick = true;
            }
        }, 0);
    }

    ;

    /**
     * Works the same way as the music load, but for the user's friends. Each item gets the full
     * name, an "ID: " subtitle, the id, the photo address and true as its last argument, where
     * groups pass false.
     */
    private void refreshFriendsContent(final SwipeRefreshLayout SRL,
                                       final TextView t,
                                       final ListView lw,
                                       final ProgressBar pb,
                                       final Button refresh) {
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pb.setVisibility(View.VISIBLE);
                        refreshFriendsContent(SRL, t, lw, pb, refresh);

                    }
                });
                loaded = false;
                canClick = false;
                getActivity().invalidateOptionsMenu();
                if (!Network.IsNetworkStatusAvialable(getActivity())) {
                    uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                } else {
                    // A new local list for each call, so each response fills only the list that
                    // belongs to its own request.
                    ArrayList<FriendsGroupsListItem> friendsList = new ArrayList<FriendsGroupsListItem>();
                    refresh.setVisibility(View.GONE);
                    t.setVisibility(View.GONE);
                    RequestParams params = new RequestParams();
                    params.put("user_id", uID);
                    params.put("order", "hints");
                    // Asks for photo_100 so that each item carries the photo field read in the
                    // loop. The order value hints is passed on unchanged.
                    params.put("fields", "photo_100");
                    params.put("access_token", dc.token);
                    params.put("v", "5.30");
                    HttpClientVk.post("friends.get", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onProgress(int current, int total) {
                            pb.setMax(total);
                            pb.setProgress(current);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject friendslist) {
                            try {
                                // A missing field in any item ends the whole loop, and only the
                                // items before it are kept. For example, if the third item has no
                                // photo_100, the list holds two friends. The music load skips only
                                // the bad item.
                                JSONArray items = friendslist
                                        .getJSONObject("response")
                                        .getJSONArray("items");
                                for (int k = 0; k < items.length(); k++) {
                                    JSONObject thisItem = items.getJSONObject(k);
                                    friendsList.add(
                                            new FriendsGroupsListItem(
                                                    thisItem.getString("first_name") + " " + thisItem.getString("last_name"),
                                                    "ID: " + thisItem.getString("id"),
                                                    (thisItem.getString("id")), (thisItem.getString("photo_100")), true));

                                }
                            } catch (Exception e1) {
                            }
                            try {
                                // Applied only while friends is still the selected page. Otherwise
                                // the response is dropped and adapterFriends stays as it was.
                                if (selectedPage == 1) {
                                    if (friendsList.isEmpty() == true) {
                                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_friends);
                                    } else {
                                        getActivity().invalidateOptionsMenu();
                                        SRL.setVisibility(View.VISIBLE);
                                        lw.setVisibility(View.VISIBLE);
                                        SRL.setEnabled(true);
                                        SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                            @Override
                                            public void onRefresh() {
                                                refreshFriendsContent(SRL, t, lw, pb, refresh);
                                            }
                                        });
                                    }
                                    loaded = true;
                                    pb.setVisibility(View.GONE);
                                    SRL.setRefreshing(false);
                                    // Stored so that switching back to friends reuses this list
                                    // without another request.
                                    adapterFriends = new FriendsGroupsListAdapter(getActivity(), friendsList);
                                    lw.setAdapter(adapterFriends);
                                }
                            } catch (Exception e1) {
                            }
                        }

                        // A timeout, a dropped connection or a server error shows the message and
                        // the refresh button, which loads this page again.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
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

    /**
     * Works the same way as the friends load, but for the user's groups. Each item gets the group
     * name, an "ID: " subtitle, the id, photo_100 and false as its last argument.
     */
    private void refreshGroupsContent(final SwipeRefreshLayout SRL,
                                      final TextView t,
                                      final ListView lw,
                                      final ProgressBar pb,
                                      final Button refresh) {
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pb.setVisibility(View.VISIBLE);
                        refreshGroupsContent(SRL, t, lw, pb, refresh);
                    }
                });
                loaded = false;
                canClick = false;
                getActivity().invalidateOptionsMenu();
                if (!Network.IsNetworkStatusAvialable(getActivity())) {
                    uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                } else {
                    ArrayList<FriendsGroupsListItem> groupsList = new ArrayList<FriendsGroupsListItem>();
                    refresh.setVisibility(View.GONE);
                    t.setVisibility(View.GONE);
                    RequestParams params = new RequestParams();
                    params.put("user_id", uID);
                    // extended is set to 1 and at most 1000 groups are requested. The loop below
                    // reads name and photo_100 from each item.
                    params.put("extended", "1");
                    params.put("count", "1000");
                    params.put("access_token", dc.token);
                    params.put("v", "5.30");
                    HttpClientVk.post("groups.get", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onProgress(int current, int total) {
                            pb.setMax(total);
                            pb.setProgress(current);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject groupslist) {
                            try {
                                JSONArray items = groupslist
                                        .getJSONObject("response")
                                        .getJSONArray("items");
                                // As with friends, one item that lacks a field ends the loop, and
                                // the groups read before it are kept.
                                for (int k = 0; k < items.length(); k++) {
                                    JSONObject thisItem = items.getJSONObject(k);
                                    groupsList.add(
                                            new FriendsGroupsListItem(
                                                    thisItem.getString("name"),
                                                    "ID: " + thisItem.getString("id"),
                                                    thisItem.getString("id"),
                                                    thisItem.getString("photo_100"), false));
                                }
                            } catch (Exception e1) {
                            }
                            try {
                                // Applied only while groups is still selected, so a response for a
                                // page the user has left is dropped.
                                if (selectedPage == 2) {
                                    if (groupsList.isEmpty()) {
                                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_groups);
                                    } else {
                                        getActivity().invalidateOptionsMenu();
                                        SRL.setVisibility(View.VISIBLE);
                                        lw.setVisibility(View.VISIBLE);
                                        SRL.setEnabled(true);
                                        SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                            @Override
                                            public void onRefresh() {
                                                refreshGroupsContent(SRL, t, lw, pb, refresh);
                                            }
                                        });
                                    }
                                    loaded = true;
                                    pb.setVisibility(View.GONE);
                                    SRL.setRefreshing(false);
                                    adapterGroups = new FriendsGroupsListAdapter(getActivity(), groupsList);
                                    lw.setAdapter(adapterGroups);
                                }
                            } catch (Exception e1) {
                            }
                        }

                        // A timeout, a dropped connection or a server error shows the message and
                        // the refresh button, which loads this page again.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            if (selectedPage == 2) uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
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

    ;

    /**
     * The search menu exists only while loaded is true. Each load invalidates the menu when it
     * starts and again when a non-empty list arrives, so the menu is rebuilt with the current
     * state. Item 0 of options_menu must carry a SearchView as its action view.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (loaded == true) {
            inflater.inflate(R.menu.options_menu, menu);
            final SearchView sv = (SearchView) menu.getItem(0).getActionView();
            menu.getItem(0).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // While search is open, swiping is disabled and the header is hidden.
                    // profileVisibility records this so a rebuild keeps the header hidden.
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
                public boolean onQueryTextSubmit(String text) {
                    // Submit is consumed and does nothing more, because filtering already happens
                    // on each change of text.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String text_new) {
                    // Filters only the adapter of the page that is shown, and only the music text
                    // is kept for reuse after a rebuild.
                    if (selectedPage == 0) {
                        adapterMusic.getFilter().filter(text_new);
                        searchQuery = text_new;
                    } else if (selectedPage == 1) {
                        adapterFriends.getFilter().filter(text_new);
                    } else if (selectedPage == 2) {
                        adapterGroups.getFilter().filter(text_new);
                    }

                    return true;
                }
            });
            menu.getItem(0).setVisible(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new header starts with the visibility set in the layout. The value saved before the
        // rebuild is applied to it again, so a search that was open keeps the header hidden.
        int pv = profileVisibility;
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
        profile.setVisibility(pv);
        profileVisibility = pv;
    }

    /**
     * Removes the old children from the fragment's own view and inflates the layout into it.
     * Because a parent is given, inflate attaches the new views and returns that parent, so
     * rootView becomes the container and initUI's lookups find the new children.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        rootView = inflater.inflate(R.layout.fragment_profile_user, viewGroup);
        initUI();
    }

    private void initUI() {
        // Saves the scroll position from the old list before lw is replaced. On the first call
        // from onCreateView there is no list yet, which is why this depends on created.
        if (created) {
            saveScrollPositions();
        }
        lw = (ListView) rootView.findViewById(R.id.list_view);
        pb = (ProgressBar) rootView.findViewById(R.id.progress_music);
        t = (TextView) rootView.findViewById(R.id.audios_msg);
        SRL = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);
        refresh = (Button) rootView.findViewById(R.id.refresh);
        userName = (TextView) rootView.findViewById(R.id.profile_user_name);
        profileAvatar = (ImageView) rootView.findViewById(R.id.profile_avatar);
        music = (Button) rootView.findViewById(R.id.profile_btn_music);
        friends = (Button) rootView.findViewById(R.id.profile_btn_friends);
        groups = (Button) rootView.findViewById(R.id.profile_btn_groups);
        profile = (LinearLayout) rootView.findViewById(R.id.profile_info);
        openInBrowser = (LinearLayout) rootView.findViewById(R.id.open_in_browser);
        setProfileInfo();

        // Applies the last music search text again after a rebuild, since the views of the open
        // search are recreated.
        if (adapterMusic != null) {
            adapterMusic.getFilter().filter(searchQuery);
        }
        // The shared song list is set again on each rebuild to the last music list, which starts
        // out empty.
        dc.preparedSongList = musicList;
        music.setBackgroundResource(R.drawable.my_button_style_8);
        // Skipped on the first creation, where onCreateView itself selects music and starts its
        // load.
        if (created) {

            // Shows the list first. The case below can then replace it with the progress bar or an
            // error message.
            uu.showList(lw, SRL, pb, t, refresh);
            // A load still running answers the views it was given, which are gone now, so the
            // selected page loads again into these (below, in its case).
            switch (selectedPage) {
                case 0:
                    friends.setBackgroundResource(R.drawable.my_button_style_7);
                    groups.setBackgroundResource(R.drawable.my_button_style_7);
                    music.setBackgroundResource(R.drawable.my_button_style_8);
                    // The adapter may still be null if this page has not been loaded yet, and then
                    // the list shows no rows until the load below finishes.
                    lw.setAdapter(adapterMusic);
                    lw.setSelection(scrollMusic);
                    // loaded being false means the last load of this page has not finished, or it
                    // failed. It is started again with the new views.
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
                    // Without a network the message replaces whatever the steps above have shown,
                    // and the refresh button is pointed at music.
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
                    friends.setBackgroundResource(R.drawable.my_button_style_8);
                    groups.setBackgroundResource(R.drawable.my_button_style_7);
                    music.setBackgroundResource(R.drawable.my_button_style_7);
                    // The same restore steps as for music, using the friends adapter, scroll
                    // position and load.
                    lw.setAdapter(adapterFriends);
                    lw.setSelection(scrollFriends);
                    if (!loaded) {
                        showProgress();
                        refreshFriendsContent(SRL, t, lw, pb, refresh);
                    }
                    SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshFriendsContent(SRL, t, lw, pb, refresh);
                        }
                    });
                    if (!Network.IsNetworkStatusAvialable(getActivity())) {
                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                        refresh.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pb.setVisibility(View.VISIBLE);
                                refreshFriendsContent(SRL, t, lw, pb, refresh);
                            }
                        });
                    }
                    break;
                case 2:
                    friends.setBackgroundResource(R.drawable.my_button_style_7);
                    groups.setBackgroundResource(R.drawable.my_button_style_8);
                    music.setBackgroundResource(R.drawable.my_button_style_7);
                    // The same restore steps again, for groups.
                    lw.setAdapter(adapterGroups);
                    lw.setSelection(scrollGroups);
                    if (!loaded) {
                        showProgress();
                        refreshGroupsContent(SRL, t, lw, pb, refresh);
                    }
                    SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshGroupsContent(SRL, t, lw, pb, refresh);
                        }
                    });
                    if (!Network.IsNetworkStatusAvialable(getActivity())) {
                        uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
                        refresh.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pb.setVisibility(View.VISIBLE);
                                refreshGroupsContent(SRL, t, lw, pb, refresh);
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call, onCreateOptionsMenu is never called for this fragment, so the search
        // menu would not appear.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_profile_user, container, false);
        initUI();
        // Each new view starts with the header shown, because a search that was open does not
        // survive a new onCreateView.
        profileVisibility = View.VISIBLE;
        profile.setVisibility(profileVisibility);
        getActivity().setTitle(getResources().getString(R.string.title_profile));
        // The first creation starts a load. Later view creations reuse the stored adapters and the
        // selectedPage restore in initUI, which loads again a page whose load was still running.
        if (!created) {
            getActivity().invalidateOptionsMenu();
            selectedPage = 0;
            refreshMusicContent(SRL, t, lw, pb, refresh);
            // Set after the load is posted. The Runnable runs only after onCreateView returns, so
            // the views it was given are already in place.
            created = true;
        }
        return rootView;
    }


}
