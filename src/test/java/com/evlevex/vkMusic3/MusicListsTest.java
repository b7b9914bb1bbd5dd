/*
 * Exercises MainActivity's music screens against the ApiStub server: the user's own list, search,
 * recommendations, popular by genre and saved .mp3 files, plus add, remove, download and playback
 * from a row. Most tests sign in through saveLogin, start the activity, reach a screen by tapping
 * a drawer row, and then wait on the main looper for rows or toasts. Later tests turn or recreate
 * the activity to check that each screen survives. errorPaths stops the stub to drive the failure
 * messages.
 */
package com.evlevex.vkMusic3;

import static com.evlevex.vkMusic3.AppHost.*;
import static com.evlevex.vkMusic3.ProfileTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evlevex.vkMusic3.model.AudioListItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MusicListsTest {

    /**
     * Signs in and waits for the start screen's three rows of the user's music before tapping a
     * drawer row. The positions used are 1 search, 2 recommendations, 3 popular and 4 saved files.
     */
    static MainActivity openRow(int position) throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        // Waiting here means the start screen's load has finished before the drawer replaces it.
        list(activity, 3);
        drawer(activity, position);
        return activity;
    }

    /**
     * byLength picks the length sort, otherwise popularity; the performer-only box is ticked for
     * every search.
     */
    static void search(MainActivity activity, String query, boolean byLength) {
        EditText input = (EditText) activity.findViewById(R.id.input_title);
        input.setText(query);
        // the host's part: Android reports the view that the user typed into as focused, and none
        // when the user typed nothing
        if (!query.isEmpty()) shadowOf(activity).setCurrentFocus(input);
        ((CheckBox) activity.findViewById(R.id.cb_performer_only)).setChecked(true);
        ((RadioGroup) activity.findViewById(R.id.rg_search)).check(byLength ? R.id.rb_length : R.id.rb_popularity);
        activity.findViewById(R.id.btn_search).performClick();
        await(() -> shown(activity) instanceof MusicSearchFragment);
    }

    /**
     * The public Music folder, where downloads are written and where the saved list looks for .mp3
     * files.
     */
    static File music() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
    }

    /**
     * Reads a posted notification back from the shadow manager by id; errorPaths waits for it to
     * be non-null.
     */
    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void searchListsMatchesForTheQuery() throws Exception {
        MainActivity activity = openRow(1);
        // Before any search, the bar shows the first drawer item's title.
        assertEquals(activity.getResources().getStringArray(R.array.nav_drawer_items)[0], activity.getActionBar().getTitle());
        // Three matches are expected, sorted by length, and the first and third rows are checked
        // by their headers.
        search(activity, "northern", true);
        ListView list = list(activity, 3);
        assertEquals("Search: \"northern\"", activity.getActionBar().getTitle());
        assertEquals("Harbour", text(row(list, 0), R.id.item_headerText));
        assertEquals("Cold Morning", text(row(list, 2), R.id.item_headerText));
    }

    @Test
    public void recommendationsListTracksTheUserHasNot() throws Exception {
        MainActivity activity = openRow(2);
        assertTrue(shown(activity) instanceof MusicRecommendationsFragment);
        ListView list = list(activity, 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Static Love", text(row(list, 0), R.id.item_headerText));
    }

    @Test
    public void popularListsTheChosenGenreAndBackReturnsToThePicker() throws Exception {
        MainActivity activity = openRow(3);
        RadioGroup genres = (RadioGroup) activity.findViewById(R.id.rg_popular);
        // The picker offers 20 genres with the first checked by default. The second is the one the
        // title later names Pop.
        assertEquals(20, genres.getChildCount());
        assertTrue(((RadioButton) genres.getChildAt(0)).isChecked());
        ((RadioButton) genres.getChildAt(1)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cb_eng_only)).setChecked(true);
        activity.findViewById(R.id.btn_popular).performClick();
        // With English-only ticked, the list is expected to hold exactly one track.
        ListView list = list(activity, 1);
        assertEquals("Popular: Pop", activity.getActionBar().getTitle());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Static Love", text(row(list, 0), R.id.item_headerText));

        // Going back pops the list off the back stack and must show the genre picker again.
        activity.getFragmentManager().popBackStackImmediate();
        assertTrue(shown(activity) instanceof PopularFragment);
    }

    @Test
    public void savedMusicListsTheMp3FilesWithoutANetwork() throws Exception {
        // Two files are written, but only the .mp3 one may be listed, with its extension dropped
        // from the title.
        music().mkdirs();
        Files.write(new File(music(), "Lena Sol - Summer Rain.mp3").toPath(), new byte[10]);
        Files.write(new File(music(), "notes.txt").toPath(), new byte[10]);
        saveLogin("anna", "secret1");
        // With the network dropped before start, the app is expected to open on the saved-files
        // list instead of the online music.
        dropNetwork();
        MainActivity activity = start().get();
        ListView list = list(activity, 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Lena Sol - Summer Rain", text(row(list, 0), R.id.item_audio_title));
    }

    @Test
    public void aFilteredListPlaysTheTappedRow() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ListView list = list(activity, 3);
        // After filtering, adapter position 0 is the match, so the tap must play that track and
        // not the unfiltered first row.
        filter(activity, "rain");
        await(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.audio_listitem).performClick();
        assertEquals("Summer Rain", MPlayerService.songTitle);
    }

    @Test
    public void rowsDrawnWhileAFilterRunsCheckTheirOwnFiles() throws Exception {
        music().mkdirs();
        Files.write(new File(music(), "Lena Sol - Summer Rain.mp3").toPath(), new byte[10]);
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ListView list = list(activity, 3);
        // the host's part: Android's Filter runs this on its worker thread and shows the result later
        Method worker = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        worker.setAccessible(true);
        worker.invoke(((Filterable) list.getAdapter()).getFilter(), "harb");
        assertEquals(3, list.getAdapter().getCount());
        // Row 2's track file was written above, so its download button must stay hidden even
        // though the filter ran.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.button_download).getVisibility());
    }

    @Test
    public void addPutsTheTrackInTheUsersMusic() throws Exception {
        MainActivity activity = openRow(2);
        ListView list = list(activity, 2);
        // Add is asynchronous: the toast marks its end, after which the item's flag and the
        // server's audio.get must both show the track.
        row(list, 0).findViewById(R.id.button_add).performClick();
        await(() -> activity.getString(R.string.audio_added).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((AudioListItem) list.getAdapter().getItem(0)).getAdded());
        String token = DataController.token;
        assertTrue(http("/api.vk.com/method/audio.get", "owner_id=1&access_token=" + token).contains("Static Love"));
    }

    @Test
    public void deleteAndRestoreChangeTheUsersMusic() throws Exception {
        JSONObject anna = saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ListView list = list(activity, 3);
        String audioGet = "owner_id=1&access_token=" + anna.getString("access_token");
        row(list, 0).findViewById(R.id.button_remove).performClick();
        await(() -> activity.getString(R.string.audio_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(http("/api.vk.com/method/audio.get", audioGet).contains("Cold Morning"));
        // The same button removes and then restores. A second click on row 0 must add the deleted
        // track back.
        row(list, 0).findViewById(R.id.button_remove).performClick();
        await(() -> activity.getString(R.string.audio_added).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(http("/api.vk.com/method/audio.get", audioGet).contains("Cold Morning"));
    }

    @Test
    public void downloadSavesTheTrackIntoMusicAndHidesItsButton() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ListView list = list(activity, 3);
        row(list, 0).findViewById(R.id.button_download).performClick();
        // The button hides as soon as the track is queued, before any bytes arrive.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.button_download).getVisibility());
        File file = new File(music(), "Northern Lights - Cold Morning.mp3");
        // An empty download queue marks the end of the download. The saved file must equal the
        // stub's source bytes exactly.
        await(() -> DataController.downloadQueue.isEmpty());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/track_1.mp3")), Files.readAllBytes(file.toPath()));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.button_download).getVisibility());
        // The finish notification is posted under DownloaderService.counter, and tapping it opens
        // MainActivity.
        assertEquals(activity.getString(R.string.download_complete),
                shadowOf(notification(DownloaderService.counter)).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification(DownloaderService.counter).contentIntent).getSavedIntent().getComponent().getClassName());

        // The saved-files list must now show the downloaded file by name.
        drawer(activity, 4);
        assertEquals("Northern Lights - Cold Morning", text(row(list(activity, 1), 0), R.id.item_audio_title));
    }

    @Test
    public void turningTheDeviceKeepsTheListAndItsScrollPosition() throws Exception {
        saveLogin("anna", "secret1");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        drawer(activity, 1);
        // An empty query with no focused view is expected to return at least 11 rows, enough for
        // the list to scroll.
        search(activity, "", false);
        ListView before = list(activity, 11);
        before.setSelection(4);
        ShadowLooper.idleMainLooper();
        int scrolled = before.getFirstVisiblePosition();
        assertTrue(scrolled > 0);
        // MainActivity handles the turn itself. The screen builds a new ListView but must reuse
        // the same adapter and restore the scroll offset.
        turn(controller);
        ListView after = list(activity, 11);
        ShadowLooper.idleMainLooper();
        assertNotSame(before, after);
        assertSame(before.getAdapter(), after.getAdapter());
        assertEquals(scrolled, after.getFirstVisiblePosition());
    }

    @Test
    public void turningTheDeviceDuringALoadShowsTheListAndRefreshStillLoads() throws Exception {
        saveLogin("anna", "secret1");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        list(activity, 3);
        // Turning right after opening a screen, while its load may still run, must still end with
        // the list shown. Refresh must then load again.
        drawer(activity, 2);
        turn(controller);
        refreshLoadsAgain(activity, list(activity, 2));

        drawer(activity, 3);
        activity.findViewById(R.id.btn_popular).performClick();
        await(() -> shown(activity) instanceof MusicPopularFragment);
        turn(controller);
        refreshLoadsAgain(activity, list(activity, 1));
    }

    /**
     * Compares adapters by identity: a finished reload installs a new adapter that has rows.
     */
    static void refreshLoadsAgain(MainActivity activity, ListView list) {
        Object before = list.getAdapter();
        assertTrue(activity.findViewById(R.id.frame_container).findViewById(R.id.refresh).performClick());
        await(() -> list.getAdapter() != before && list.getAdapter().getCount() > 0);
    }

    @Test
    public void aRecreatedActivityShowsTheSameScreenAgain() throws Exception {
        saveLogin("anna", "secret1");
        ActivityController<MainActivity> controller = start();
        list(controller.get(), 3);
        // Unlike turn, recreate destroys and rebuilds the activity, so each screen must come back
        // with its rows and title.
        controller.recreate();
        assertEquals("Cold Morning", text(row(list(controller.get(), 3), 0), R.id.item_headerText));

        drawer(controller.get(), 2);
        list(controller.get(), 2);
        controller.recreate();
        assertEquals("Static Love", text(row(list(controller.get(), 2), 0), R.id.item_headerText));

        drawer(controller.get(), 3);
        ((RadioButton) ((RadioGroup) controller.get().findViewById(R.id.rg_popular)).getChildAt(1)).setChecked(true);
        controller.get().findViewById(R.id.btn_popular).performClick();
        list(controller.get(), 1);
        controller.recreate();
        list(controller.get(), 1);
        assertEquals("Popular: Pop", controller.get().getActionBar().getTitle());

        drawer(controller.get(), 1);
        search(controller.get(), "northern", true);
        list(controller.get(), 3);
        controller.recreate();
        assertEquals("Cold Morning", text(row(list(controller.get(), 3), 2), R.id.item_headerText));
        assertEquals("Search: \"northern\"", controller.get().getActionBar().getTitle());

        drawer(controller.get(), 0);
        list(controller.get(), 3);
        // Opens the first group from the profile's group list. After recreate, the group's name
        // and its two tracks must show again.
        ListView groups = groups(controller.get());
        row(groups, 0).findViewById(R.id.friends_item).performClick();
        list(controller.get(), 2);
        controller.recreate();
        assertEquals("Rock Fans", ((TextView) controller.get().findViewById(R.id.profile_group_name)).getText().toString());
        assertEquals("Anvil", text(row(list(controller.get(), 2), 0), R.id.item_headerText));
    }

    @Test
    public void errorPaths() throws Exception {
        // an empty result
        MainActivity activity = openRow(1);
        // A query the stub has no match for must end with the no_audios message instead of rows.
        search(activity, "nothing like this", false);
        await(() -> message(activity).equals(activity.getString(R.string.no_audios)));

        // a failed download
        DataController.dls.DownloadFromUrl(server() + "/files/missing.mp3", "Nobody - Nothing");
        await(() -> notification(DownloaderService.counter) != null);
        assertEquals(activity.getString(R.string.download_error), shadowOf(notification(DownloaderService.counter)).getContentText());
        assertFalse(new File(music(), "Nobody - Nothing.mp3").exists());

        // a failed add, the server gone, flips the icon back
        drawer(activity, 2);
        ListView list = list(activity, 2);
        // From here on every request to the stub's address fails, which drives the remaining
        // cases.
        stub.stop();
        row(list, 0).findViewById(R.id.button_add).performClick();
        await(() -> activity.getString(R.string.audio_not_added).equals(ShadowToast.getTextOfLatestToast()));
        // A failed add must leave the item's added flag false again.
        assertFalse(((AudioListItem) list.getAdapter().getItem(0)).getAdded());
        // a failed download leaves the queue, so its button comes back
        row(list, 0).findViewById(R.id.button_download).performClick();
        // A failed download still leaves the queue, so the row's download button returns.
        await(() -> DataController.downloadQueue.isEmpty());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.button_download).getVisibility());

        // failed loads show the message and the refresh button
        String failed = activity.getString(R.string.no_internet);
        // Recommendations, popular and search each show no_internet when their load fails, with
        // refresh offered.
        drawer(activity, 2);
        await(() -> message(activity).equals(failed));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_container).findViewById(R.id.refresh).getVisibility());
        drawer(activity, 3);
        activity.findViewById(R.id.btn_popular).performClick();
        await(() -> shown(activity) instanceof MusicPopularFragment && message(activity).equals(failed));
        drawer(activity, 1);
        search(activity, "rain", false);
        await(() -> message(activity).equals(failed));

        // no network
        dropNetwork();
        // With the network dropped as well, the screen must show the same no_internet message.
        drawer(activity, 2);
        await(() -> message(activity).equals(activity.getString(R.string.no_internet)));
    }
}
