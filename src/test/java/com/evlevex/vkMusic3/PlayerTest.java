package com.evlevex.vkMusic3;

import static com.evlevex.vkMusic3.AppHost.*;
import static com.evlevex.vkMusic3.MusicListsTest.*;
import static com.evlevex.vkMusic3.ProfileTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Looks the id up in the whole activity, not just the shown fragment; a view that is not a
     * TextView throws ClassCastException.
     */
    static String shownText(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE; an id missing from the activity throws
     * NullPointerException.
     */
    static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Anna's profile, its music list loaded, and its row tapped. */
    static MainActivity play(int position) throws Exception {
        // The login is saved before the first start so that start opens anna's profile with her
        // music tab.
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        // Waits for all three tracks; the tests below show row 0 is Cold Morning, row 1 Harbour
        // and row 2 Summer Rain.
        ListView list = list(activity, 3);
        // row binds a fresh view through the adapter, so the click runs the handler the adapter
        // set on that row.
        row(list, position).findViewById(R.id.audio_listitem).performClick();
        return activity;
    }

    static void prepared(MainActivity activity) {
        // isPlaying turns true only once the source has been prepared and started; AppHost gives
        // every source a 200000 ms length and no preparation delay.
        await(() -> MPlayerService.player.isPlaying());
    }

    /** Presses one of the notification's buttons, as the user does, and lets Android run the service it starts. */
    static void pressInNotification(int button) {
        Context app = RuntimeEnvironment.getApplication();
        // The player's notification, read by notification(0).
        Notification notification = notification(0);
        // Inflating the RemoteViews gives real views whose buttons carry the notification's click
        // intents.
        View bar = notification.contentView.apply(app, new FrameLayout(app));
        // Cleared first, so getNextStartedService returns the service this click starts and not an
        // earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        bar.findViewById(button).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run a started service by itself, so the intent is delivered here
        // through create and onStartCommand (flags 0, start id 1).
        Robolectric.buildService(NotificationHandlerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tappingAnOnlineRowPlaysIt() throws Exception {
        MainActivity activity = play(0);
        assertEquals(View.VISIBLE, visibility(activity, R.id.player_view));
        assertEquals("Cold Morning", shownText(activity, R.id.audio_title));
        assertEquals("Northern Lights", shownText(activity, R.id.audio_title_2));
        // While the track loads, the bar shows the progress spinner in place of the play button.
        assertEquals(View.VISIBLE, visibility(activity, R.id.player_pb));
        assertEquals(View.GONE, visibility(activity, R.id.player_btn_play));
        prepared(activity);
        assertEquals(View.GONE, visibility(activity, R.id.player_pb));
        assertEquals(View.VISIBLE, visibility(activity, R.id.player_btn_play));
        assertEquals(View.VISIBLE, visibility(activity, R.id.seek_view));
        // 3:35 is 215 s, not the 3:20 (200000 ms) that AppHost gives every MediaPlayer source, so
        // the total comes from the track's listed length.
        assertEquals("3:35", shownText(activity, R.id.player_total_time));
        assertTrue(MPlayerService.source.startsWith(server()));
    }

    @Test
    public void aDownloadedTrackAndASavedRowPlayTheFile() throws Exception {
        // The name follows the list's artist and title, so the app treats the file as the
        // downloaded copy of row 0; ten bytes are enough because the shadow player reads nothing.
        File downloaded = new File(music(), "Northern Lights - Cold Morning.mp3");
        File saved = new File(music(), "Lena Sol - Summer Rain.mp3");
        music().mkdirs();
        Files.write(downloaded.toPath(), new byte[10]);
        Files.write(saved.toPath(), new byte[10]);
        MainActivity activity = play(0);
        // With the file present, row 0 plays the local path instead of the URL.
        assertEquals(downloaded.getAbsolutePath(), MPlayerService.source);

        // Drawer row 4 lists the saved files, which here are the two written above.
        drawer(activity, 4);
        ListView list = list(activity, 2);
        // The order of the saved files is not fixed, so the row is picked by its title.
        int row = text(row(list, 0), R.id.item_audio_title).equals("Lena Sol - Summer Rain") ? 0 : 1;
        row(list, row).findViewById(R.id.audio_listitem).performClick();
        prepared(activity);
        assertEquals(saved.getAbsolutePath(), MPlayerService.source);
        assertEquals("Lena Sol - Summer Rain", shownText(activity, R.id.audio_title));
        // A saved file's row shows one combined title, so the second title line is hidden.
        assertEquals(View.GONE, visibility(activity, R.id.audio_title_2));
    }

    @Test
    public void aTrackThatCannotBeLoadedGetsThePlayButtonBack() throws Exception {
        File unreadable = new File(music(), "Northern Lights - Cold Morning.mp3");
        music().mkdirs();
        Files.write(unreadable.toPath(), new byte[10]);
        // Makes setDataSource on this path throw, as an unreadable file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable.getAbsolutePath()), new IOException("unreadable"));
        MainActivity activity = play(0);
        assertEquals(View.GONE, visibility(activity, R.id.player_pb));
        assertEquals(View.VISIBLE, visibility(activity, R.id.player_btn_play));
        // After the failure the source is left empty.
        assertEquals("", MPlayerService.source);
    }

    @Test
    public void controlsPauseSkipSeekAndGoOnAtATracksEnd() throws Exception {
        MainActivity activity = play(0);
        prepared(activity);
        // The first click pauses, which also hides the visualizer; the second resumes and shows
        // it.
        activity.findViewById(R.id.player_btn_play).performClick();
        assertFalse(MPlayerService.player.isPlaying());
        assertEquals(View.GONE, visibility(activity, R.id.player_visualizer));
        activity.findViewById(R.id.player_btn_play).performClick();
        assertTrue(MPlayerService.player.isPlaying());
        assertEquals(View.VISIBLE, visibility(activity, R.id.player_visualizer));

        SeekBar seek = (SeekBar) activity.findViewById(R.id.seek);
        // The listener is called directly with fromUser true, as a drag to 60000 ms would call it.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60000, true);
        // Lets the seek the listener posts run on the main looper.
        ShadowLooper.idleMainLooper();
        // At least 60000 ms, since playback may move on after the seek.
        assertTrue(MPlayerService.player.getCurrentPosition() >= 60000);

        activity.findViewById(R.id.player_next).performClick();
        assertEquals("Harbour", shownText(activity, R.id.audio_title));
        prepared(activity);
        // 201 s passes the 200000 ms length, so completion fires and playback goes on from Harbour
        // to the next row, Summer Rain.
        ShadowLooper.idleMainLooper(201, TimeUnit.SECONDS);
        assertEquals("Summer Rain", shownText(activity, R.id.audio_title));
    }

    @Test
    public void nextAndPreviousWrapAtBothEndsOfTheList() throws Exception {
        MainActivity activity = play(0);
        // Previous from the first row wraps to the last row, and next from the last row wraps back
        // to the first.
        activity.findViewById(R.id.player_prev).performClick();
        assertEquals("Summer Rain", shownText(activity, R.id.audio_title));
        activity.findViewById(R.id.player_next).performClick();
        assertEquals("Cold Morning", shownText(activity, R.id.audio_title));
    }

    @Test
    public void notificationButtonsReachThePlayerAndStopHidesIt() throws Exception {
        MainActivity activity = play(0);
        prepared(activity);
        // The notification's title joins artist and title as "Artist - Title".
        assertEquals("Northern Lights - Cold Morning", shadowOf(notification(0)).getContentTitle());
        pressInNotification(R.id.player_btn_play);
        assertFalse(MPlayerService.player.isPlaying());
        pressInNotification(R.id.player_next);
        assertEquals("Harbour", MPlayerService.songTitle);
        pressInNotification(R.id.player_prev);
        assertEquals("Cold Morning", MPlayerService.songTitle);

        // Cancel hides the bar, removes the notification and marks the player stopped.
        pressInNotification(R.id.player_btn_cancel);
        assertEquals(View.GONE, visibility(activity, R.id.player_view));
        assertNull(notification(0));
        assertTrue(DataController.playerStopped);
    }

    @Test
    public void notificationReceiverServiceTakesTheSameCommands() throws Exception {
        MainActivity activity = play(0);
        prepared(activity);
        // onHandleIntent is called directly; the command travels in the extra named "vkMusic2".
        NotificationReceiverService service = Robolectric.buildService(NotificationReceiverService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("vkMusic2", "next"));
        assertEquals("Harbour", MPlayerService.songTitle);
        service.onHandleIntent(new Intent().putExtra("vkMusic2", "stop"));
        assertEquals(View.GONE, visibility(activity, R.id.player_view));
    }

    @Test
    public void unpluggingAHeadsetOrACallPauses() throws Exception {
        MainActivity activity = play(0);
        prepared(activity);
        // A headset plug broadcast with state 0 means unplugged.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertFalse(MPlayerService.player.isPlaying());

        // Resumes first, so the next pause can only come from the ringing call.
        activity.findViewById(R.id.player_btn_play).performClick();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertFalse(MPlayerService.player.isPlaying());

        // the service's end unregisters its receiver, so a new service registers its own
        DataController.mps.onDestroy();
        assertNull(MPlayerService.playerReceiver);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver instanceof PlayerReceiver));
    }

    @Test
    public void albumArtShowsForAKnownTrackOnly() throws Exception {
        // Row 1 is Harbour, which has no album art.
        MainActivity activity = play(1);
        prepared(activity);
        // Each await here returns after one pass of the main looper, so any art result that was
        // already posted gets shown before the check.
        for (int i = 0; i < 20; i++) await(() -> true);
        assertEquals(View.GONE, visibility(activity, R.id.player_album_art));
        // Previous goes to Cold Morning, whose art is waited for until it shows.
        activity.findViewById(R.id.player_prev).performClick();
        await(() -> visibility(activity, R.id.player_album_art) == View.VISIBLE);
    }

    @Test
    public void aNewActivityRestoresTheBarOfThePlayingTrack() throws Exception {
        MainActivity first = play(0);
        prepared(first);
        // A second start in the same test keeps the static state, so the new activity finds the
        // playing service.
        MainActivity activity = start().get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.player_view));
        assertEquals("Cold Morning", shownText(activity, R.id.audio_title));
        assertEquals(View.VISIBLE, visibility(activity, R.id.player_visualizer));
    }

    @Test
    public void aboutOpensItsLinkInABrowser() throws Exception {
        // No login is saved, and drawer row 5 opens the about screen.
        MainActivity activity = start().get();
        drawer(activity, 5);
        await(() -> shown(activity) instanceof AboutFragment);
        TextView link = (TextView) activity.findViewById(R.id.about_link);
        link.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent's address is the link's own text.
        assertEquals(link.getText().toString(), intent.getDataString());
    }
}
