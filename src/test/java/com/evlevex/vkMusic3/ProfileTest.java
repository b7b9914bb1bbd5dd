package com.evlevex.vkMusic3;

import static com.evlevex.vkMusic3.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evlevex.vkMusic3.adapter.AudioListAdapter;
import com.evlevex.vkMusic3.adapter.FriendsGroupsListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Reads a TextView inside a row view built by AppHost.row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String message(MainActivity activity) {
        TextView message = (TextView) activity.findViewById(R.id.frame_container).findViewById(R.id.audios_msg);
        // A hidden message counts as empty text, so an await compares only a message the user can
        // see.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    static ListView tab(MainActivity activity, int tab, int rows) {
        // The tab's list reuses the same ListView, so list waits for rows of at least the given
        // count and may still see the previous tab's rows.
        activity.findViewById(tab).performClick();
        return list(activity, rows);
    }

    /** The profile's groups tab, once its list has loaded. */
    static ListView groups(MainActivity activity) {
        // One row is already met by the previous tab's adapter, so the adapter's type is awaited
        // as well.
        ListView groups = tab(activity, R.id.profile_btn_groups, 1);
        await(() -> groups.getAdapter() instanceof FriendsGroupsListAdapter);
        return groups;
    }

    /** Types into the action bar's search item, as a user does. */
    static void filter(MainActivity activity, String query) {
        ((SearchView) shadowOf(activity).getOptionsMenu().getItem(0).getActionView()).setQuery(query, false);
    }

    @Test
    public void userProfileListsMusicFriendsAndGroups() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ListView music = list(activity, 3);
        assertEquals("Anna Ivanova", ((TextView) activity.findViewById(R.id.profile_user_name)).getText().toString());
        assertEquals("Cold Morning", text(row(music, 0), R.id.item_headerText));
        // The add button is hidden on the user's own tracks and shown on a group's tracks, as
        // checked in the next test.
        assertEquals(View.GONE, row(music, 0).findViewById(R.id.button_add).getVisibility());

        ListView friends = tab(activity, R.id.profile_btn_friends, 2);
        assertTrue(friends.getAdapter() instanceof FriendsGroupsListAdapter);
        assertEquals("Boris Petrov", text(row(friends, 0), R.id.item_headerText2));
        ListView groups = tab(activity, R.id.profile_btn_groups, 1);
        // Awaited because the list may still show the friends rows at first.
        await(() -> "Rock Fans".equals(text(row(groups, 0), R.id.item_headerText2)));
    }

    @Test
    public void groupProfileListsMusicAndMembersAndBackReturns() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        // Waits for the music tab's first load before switching tabs.
        list(activity, 3);
        ListView groups = groups(activity);
        row(groups, 0).findViewById(R.id.friends_item).performClick();
        await(() -> shown(activity) instanceof ProfileGroupFragment);
        ListView music = list(activity, 2);
        assertEquals("Rock Fans", ((TextView) activity.findViewById(R.id.profile_group_name)).getText().toString());
        activity.findViewById(R.id.open_in_browser).performClick();
        // Group 10's page address is what open_in_browser starts a view of.
        assertEquals("https://vk.com/club10", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("Anvil", text(row(music, 0), R.id.item_headerText));
        assertEquals(View.VISIBLE, row(music, 0).findViewById(R.id.button_add).getVisibility());

        ListView members = tab(activity, R.id.profile_btn_members, 2);
        await(() -> members.getAdapter() instanceof FriendsGroupsListAdapter);
        // Row 1 is a member whose profile lists at least six tracks; the second of them is by Deep
        // Field.
        row(members, 1).findViewById(R.id.friends_item).performClick();
        await(() -> shown(activity) instanceof ProfileUserFragment);
        assertEquals("Deep Field", text(row(list(activity, 6), 1), R.id.item_subHeaderText));

        // Back, as Android's Activity.onBackPressed does it (Robolectric's only finishes)
        activity.getFragmentManager().popBackStackImmediate();
        await(() -> shown(activity) instanceof ProfileGroupFragment);
    }

    @Test
    public void emptyListShowsItsMessageAndRefreshLoadsAgain() throws Exception {
        // dan's music list is empty at first.
        JSONObject dan = saveLogin("dan", "secret4");
        MainActivity activity = start().get();
        await(() -> message(activity).equals(activity.getString(R.string.no_audios)));
        // Adds the track that anna's list shows as Harbour (owner 1, audio 2) to dan's list
        // through the test's own client, so the app learns of it only by refreshing.
        http("/api.vk.com/method/audio.add", "owner_id=1&audio_id=2&access_token=" + dan.getString("access_token"));
        activity.findViewById(R.id.frame_container).findViewById(R.id.refresh).performClick();
        assertEquals("Harbour", text(row(list(activity, 1), 0), R.id.item_headerText));
    }

    @Test
    public void withoutNetworkATabShowsNoInternet() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        list(activity, 3);
        // With no active network the app reports no internet for the friends tab instead of
        // loading it.
        dropNetwork();
        activity.findViewById(R.id.profile_btn_friends).performClick();
        await(() -> message(activity).equals(activity.getString(R.string.no_internet)));
    }

    @Test
    public void searchItemFiltersTheShownTab() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ListView music = list(activity, 3);
        // "harb" matches only Harbour out of the three tracks, and "ver" matches only Vera
        // Sidorova of the two friends.
        filter(activity, "harb");
        await(() -> music.getAdapter().getCount() == 1);
        assertEquals("Harbour", text(row(music, 0), R.id.item_headerText));

        ListView friends = tab(activity, R.id.profile_btn_friends, 2);
        filter(activity, "ver");
        await(() -> friends.getAdapter().getCount() == 1);
        assertEquals("Vera Sidorova", text(row(friends, 0), R.id.item_headerText2));
    }

    @Test
    public void aTabThatLoadedBeforeShowsAgainWithoutARequest() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ListView list = list(activity, 3);
        // The music adapter is kept to check that switching back reuses it.
        AudioListAdapter music = (AudioListAdapter) list.getAdapter();
        tab(activity, R.id.profile_btn_friends, 2);
        await(() -> list.getAdapter() instanceof FriendsGroupsListAdapter);
        activity.findViewById(R.id.profile_btn_music).performClick();
        // Checked right after the click with no await, so the switch back reuses the loaded
        // adapter at once without a request.
        assertSame(music, list.getAdapter());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void turningTheDeviceKeepsTabListAndFilter() throws Exception {
        saveLogin("anna", "secret1");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ListView before = list(activity, 3);
        filter(activity, "harb");
        await(() -> before.getAdapter().getCount() == 1);
        // MainActivity handles the configuration itself, so the activity stays the same instance.
        turn(controller);

        assertSame(activity, controller.get());
        ListView after = list(activity, 1);
        // The fragment's views are rebuilt, but the filtered adapter moves to the new ListView
        // with its single row.
        assertNotSame(before, after);
        assertSame(before.getAdapter(), after.getAdapter());
        assertEquals(1, after.getAdapter().getCount());
    }

    @Test
    public void aRecycledProfileRowOfTheDrawerLeavesItsClickToTheList() throws Exception {
        saveLogin("anna", "secret1");
        ListView drawer = (ListView) start().get().findViewById(R.id.list_slidermenu);
        // Row 0, the profile row, is built first and then bound as row 2 through the recycled
        // view.
        View recycled = drawer.getAdapter().getView(0, null, drawer);
        drawer.getAdapter().getView(2, recycled, drawer);
        // Once bound as an ordinary row, the view must not take the click, so the ListView's item
        // click reaches the drawer.
        assertFalse(recycled.findViewById(R.id.drawer_listitem).isClickable());
    }

    @Test
    public void turningTheDeviceDuringAFirstLoadShowsItsList() throws Exception {
        saveLogin("anna", "secret1");
        ActivityController<MainActivity> controller = start();
        // Turned while the first music load is still running; the groups tab must load anyway.
        turn(controller);
        MainActivity activity = controller.get();
        ListView groups = groups(activity);
        row(groups, 0).findViewById(R.id.friends_item).performClick();
        await(() -> shown(activity) instanceof ProfileGroupFragment);
        // Turned again while the group's music loads, which must still show Anvil first.
        turn(controller);
        assertEquals("Anvil", text(row(list(activity, 2), 0), R.id.item_headerText));
    }

    @Test
    public void tappingMusicTwiceBeforeItLoadsListsEachTrackOnce() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        dropNetwork();
        drawer(activity, 0);
        // Reopening the profile with no network shows the message without loading the music.
        await(() -> message(activity).equals(activity.getString(R.string.no_internet)));
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.profile_btn_music).performClick();
        // Two taps before the answer both start a load of the music tab.
        activity.findViewById(R.id.profile_btn_music).performClick();
        ListView music = list(activity, 3);
        // 40 passes of 25 ms give both answers a second to arrive and be applied.
        for (int i = 0; i < 40; i++) { // both answers are in well within this second
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(3, music.getAdapter().getCount());
        // Neither the list nor DataController's prepared songs hold a track twice.
        assertEquals(3, DataController.preparedSongList.size());
    }

    @Test
    public void failedLoadsShowTheMessageAndTheRefreshButton() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        list(activity, 3);
        ListView groups = groups(activity);
        stub.stop();
        String failed = activity.getString(R.string.no_internet);
        row(groups, 0).findViewById(R.id.friends_item).performClick();
        await(() -> shown(activity) instanceof ProfileGroupFragment && message(activity).equals(failed));
        activity.findViewById(R.id.profile_btn_members).performClick();
        await(() -> message(activity).equals(failed));

        // Back returns to the user's profile, whose friends tab has not loaded yet, so that tab
        // fails too and offers refresh.
        activity.getFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.profile_btn_friends).performClick();
        await(() -> message(activity).equals(failed));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_container).findViewById(R.id.refresh).getVisibility());
    }

    @Test
    public void openInBrowserViewsTheProfilesAddress() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        activity.findViewById(R.id.open_in_browser).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // anna is user 1, so her own profile's address ends in id1.
        assertEquals("https://vk.com/id1", intent.getDataString());
    }
}
