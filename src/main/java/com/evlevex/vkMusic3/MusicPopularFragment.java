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

/**
 * Lists popular tracks for one genre. e and i are sent as only_eng and genre_id exactly as given.
 */
public class MusicPopularFragment extends Fragment {
	AudioListAdapter adapter;
	ArrayList<AudioListItem> musicList;
	DataController dc;
	ProgressBar pb;
	TextView t;
	SwipeRefreshLayout SRL;
	ListView lw;
	View rootView;
	Button refresh;
	UIUtils uu = new UIUtils();
	boolean loaded = false;
	boolean created = false;
	int scrollPosition = 0;
	String eng_only;
	String genreID;

	public MusicPopularFragment() {
	}

	public MusicPopularFragment(String e, String i) {
		eng_only = e;
		genreID = i;
		// Kept as arguments too, so that a fragment that the system re-creates gets them back.
		Bundle args = new Bundle();
		args.putStringArray("args", new String[] { e, i });
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] args = getArguments().getStringArray("args");
		eng_only = args[0];
		genreID = args[1];
	}

	private void refreshContent(final SwipeRefreshLayout SRL,
			final TextView t, final ListView lw, final ProgressBar pb,
			final Button refresh) {

		// A zero delay still posts to the message queue, so the load starts after the current
		// callback, such as onCreateView, has returned.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// Clearing loaded and invalidating the menu hides the search item until the new
				// list is ready.
				loaded = false;
				getActivity().invalidateOptionsMenu();
				// check internet connection
				if (!Network.IsNetworkStatusAvialable(getActivity())) 
				{
					uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
				} 
				else 
				{
					refresh.setVisibility(Button.GONE);
					t.setVisibility(TextView.GONE);
					RequestParams params = new RequestParams();
					params.put("only_eng", eng_only);
					params.put("genre_id", genreID);
					// Asks for up to 1000 tracks, pinned to API version 5.30.
					params.put("count", "1000");
					params.put("access_token", DataController.token);
					params.put("v", "5.30");
					HttpClientVk.post("audio.getPopular", params,
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject audiolist) {
									// A fresh list for each response. The adapter keeps showing
									// the old list until it is replaced below, and a second
									// response does not add to the first one's list.
									musicList = new ArrayList<AudioListItem>();
									// An item without genre_id gets getGenre(""), as in the other
									// lists. One with another field missing is left out and the
									// others are kept; a reply without a list leaves it empty.
									try {
										JSONArray items = audiolist
												.getJSONArray("response");
										for (int k = 0; k < items.length(); k++) {
											JSONObject thisItem = items
													.getJSONObject(k);
											try {
												musicList.add(new AudioListItem(
														uu.removeSpacesFromString(thisItem
																.getString("title")),
														uu.removeSpacesFromString(thisItem
																.getString("artist")),
														thisItem.getString("url"),
														thisItem.getString("id"),
														thisItem.getString(
																"owner_id"), true, 
																uu.formatTime(thisItem
																		.getString("duration")),dc.getGenre(thisItem
																				.optString("genre_id"))));
											} catch (Exception e) {
											}
										}
									} catch (Exception e) {
									}
									try {
										// An empty result, including one where parsing failed on
										// the first item, shows the no_audios message.
										if (musicList.isEmpty()) 
										{
											uu.showError(
										lw, SRL, pb, t, refresh,
										R.string.no_audios);
										} 										
										else 
										{
											getActivity()
													.invalidateOptionsMenu();
											SRL.setVisibility(View.VISIBLE);
											lw.setVisibility(ListView.VISIBLE);
											SRL.setEnabled(true);
										}
										loaded = true;
										// Shares this same list object as the prepared playback
										// list.
										DataController.preparedSongList = musicList;
										pb.setVisibility(ProgressBar.GONE);
										SRL.setRefreshing(false);
										adapter = new AudioListAdapter(
												getActivity(), musicList);
										lw.setAdapter(adapter);
									} catch (Exception e) {
									}
								}

								// A timeout, a dropped connection or a server error shows the
								// message and the refresh button, which loads again.
								@Override
								public void onFailure(int statusCode, Header[] headers,
										Throwable throwable, JSONObject errorResponse) {
									uu.showError(lw, SRL, pb, t, refresh, R.string.no_internet);
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										String responseString, Throwable throwable) {
									onFailure(statusCode, headers, throwable, (JSONObject) null);
								}
							});
				}
			}
		}, 0);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is built only after a load. Item 0 of options_menu must be a SearchView action
		// view.
		if (loaded) {
			inflater.inflate(R.menu.options_menu, menu);
			final SearchView sv = ((SearchView) menu.getItem(0).getActionView());
			menu.getItem(0).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			    @Override
			    public boolean onMenuItemActionCollapse(MenuItem item) {
			        // true if you want to collapse, or false otherwise
			        return true;
			    }
			    @Override
			    public boolean onMenuItemActionExpand(MenuItem item) {
			        // true if you want to expand, or false otherwise
			        return true;
			    }
			});
			sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String text_new) {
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		populateViewForOrientation(LayoutInflater.from(getActivity()),
				(ViewGroup) getView());
	}

	private void populateViewForOrientation(LayoutInflater inflater,
			ViewGroup viewGroup) {
		// Inflates into the existing container so the layout for the new orientation is used.
		// initUI then re-attaches the adapter.
		viewGroup.removeAllViewsInLayout();
		rootView = inflater.inflate(R.layout.fragment_music, viewGroup);
		initUI();
	}

	private void initUI() {
		// Must run before lw is replaced, because the scroll position is read from the old list
		// view.
		if (created)
			scrollPosition = lw.getFirstVisiblePosition();
		lw = (ListView) rootView.findViewById(R.id.list_view);
		pb = (ProgressBar) rootView.findViewById(R.id.progress_music);
		t = (TextView) rootView.findViewById(R.id.audios_msg);
		SRL = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);
		refresh = (Button) rootView.findViewById(R.id.refresh);
		if (created) {
			uu.showList(lw, SRL, pb, t, refresh);
			lw.setAdapter(adapter);
			lw.setSelection(scrollPosition);
			// A load still running answers the views it was given, which are gone now, so it
			// runs again for these.
			if (!loaded) {
				pb.setVisibility(ProgressBar.VISIBLE);
				refreshContent(SRL, t, lw, pb, refresh);
			}
		}
		// The views are new each time, so they get their listeners here.
		SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent(SRL, t, lw, pb, refresh);
			}
		});
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the button shows the spinner. A swipe refresh uses the layout's own
				// indicator.
				pb.setVisibility(ProgressBar.VISIBLE);
				refreshContent(SRL, t, lw, pb, refresh);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		rootView = inflater.inflate(R.layout.fragment_music, container, false);
		initUI();
		// Changing action bar title
		getActivity().setTitle(
				getText(R.string.popular_title).toString()
						.replace("%GENRE", dc.getGenre(genreID)));

		// Loads on the first view creation. When the view is recreated from the back stack, the
		// existing adapter is reused, and initUI loads again only if a load was still running.
		if (!created) {
			getActivity().invalidateOptionsMenu();// показывает тулбар
			refreshContent(SRL, t, lw, pb, refresh);
			created = true;
		}
		return rootView;
	}
}
