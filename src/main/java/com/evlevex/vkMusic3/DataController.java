/*
 * Holds app-wide state in static fields: the session (token, user ID, name, avatar), drawer and
 * service handles, the current and prepared playlists, the download queue and the genre tables.
 * Because the fields are static, every instance reads and writes the same values. The Context
 * constructor must run first, since it sets the shared context, loads the genre arrays and the
 * saved user data, and gives that instance the preferences editor. playSong picks a playlist and
 * source and hands them to the player made by createPlayer.
 */
package com.evlevex.vkMusic3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.evlevex.vkMusic3.adapter.NavDrawerListAdapter;
import com.evlevex.vkMusic3.model.AudioListItem;
import com.evlevex.vkMusic3.model.AudioSavedListItem;
import com.evlevex.vkMusic3.model.DownloadingList;
import com.evlevex.vkMusic3.model.NavDrawerItem;

import java.io.File;
import java.util.ArrayList;

public class DataController {
    public static NavDrawerListAdapter navDrawerAdapter;
    public static String token;
    public static String userID;
    public static String userName;
    public static String avatarUrl;
    public static String redirectURL;
    public static ListView mDrawerList;
    public static DrawerLayout mDrawerLayout;
    public static DownloaderService dls;
    public static MPlayerService mps;
    public static boolean playingSaved;
    public static boolean playerStopped = true;
    public static Activity activity;
    public static String prevTitle;
    public static Integer songPosition;
    public static ArrayList<AudioSavedListItem> songSavedList;
    public static ArrayList<AudioSavedListItem> preparedSongSavedList;
    public static ArrayList<AudioListItem> songList;
    public static ArrayList<AudioListItem> preparedSongList;
    public static ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Starts empty and is shared by all instances, so both queue methods act on one list.
     */
    public static ArrayList<DownloadingList> downloadQueue = new ArrayList<DownloadingList>();
    private static String[] genres;
    private static String[] genreIDs;
    UIUtils uu = new UIUtils();
    private static MPlayer mp;
    private static Downloader dl;
    private static Context context;
    /**
     * Set only by the Context constructor, so saveUserData and resetUserData need an instance
     * built that way.
     */
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor ed;

    public DataController(){
    }

    public DataController(Context context) {
        DataController.context = context;
        sharedPrefs = DataController.context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        ed = sharedPrefs.edit();
        genres = context.getResources().getStringArray(R.array.genres);
        genreIDs = context.getResources().getStringArray(R.array.genre_ids);
        updateUserData();
    }

    /**
     * Linear scan comparing exact file names. An empty queue gives false.
     */
    public boolean isInDownloadQueue(String filename){
        boolean isInQueue = false;
        for (int k = 0; k < downloadQueue.size(); k++){
            if (downloadQueue.get(k).getFileName().equals(filename)){
                isInQueue = true;
                break;
            }
        }
        return isInQueue;
    }

    /**
     * Walks the queue and removes an entry when its file name equals filename.
     */
    public void removeFromDownloadQueue(String filename){
        for (int k = 0; k < downloadQueue.size(); k++){
            if (downloadQueue.get(k).getFileName().equals(filename)){
                downloadQueue.remove(k);
            }
        }
    }

    /**
     * The path is external storage/Music/"subHeader - header".mp3, with "/" in the name replaced
     * by "-". "AC/DC" and "Back" give "AC-DC - Back.mp3". Returns "" when the file is absent or
     * any exception occurs, such as a position out of range.
     */
    public String checkFileExists(int position, ArrayList<AudioListItem> list){
        File file;
        String filePath = "";
        try {
            file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_MUSIC + File.separator + (list.get(position).getSubHeader() + " - " +
                        list.get(position).getHeader()).replace("/", "-") + ".mp3");
            if (file.exists()) filePath = file.getAbsolutePath();
        } catch (Exception e){}
        return filePath;
    }

    /**
     * genres and genreIDs are parallel arrays from resources, matched by index. An unknown id
     * falls back to genres[21], so both arrays need at least 22 entries.
     */
    public static String getGenre(String id){
        String genre = genres[21];
        for (int k = 0; k < genreIDs.length; k++){
            if (genreIDs[k].equals(id)) {
                genre = genres[k];
                break;
            }
        }
        return genre;
    }

    /**
     * This is the reverse of getGenre over the same arrays. An unknown name falls back to
     * genreIDs[21].
     */
    public static String getGenreID(String gnr){
        String genreID = genreIDs[21];
        for (int k = 0; k < genres.length; k++){
            if (genres[k].equals(gnr)) {
                genreID = genreIDs[k];
                break;
            }
        }
        return genreID;
    }

    /**
     * Passes the static context, so the Context constructor must have run before this.
     */
    public void createDownloader(){
        dl = new Downloader(context, activity);
    }

    public Downloader getDownloader(){
        return dl;
    }

    public void createPlayer(){
        mp = new MPlayer(context);
    }

    public MPlayer getPlayer(){
        return mp;
    }

    /**
     * Records the position, then branches on playingSaved. updatePlayList first replaces the
     * current list with the prepared one, so position indexes the new list.
     */
    public void playSong(int position, boolean updatePlayList) {
        DataController.songPosition = position;
        if (!playingSaved) {
            if (updatePlayList) DataController.songList = DataController.preparedSongList;
            MPlayerService.artist.setVisibility(View.VISIBLE);
            MPlayerService.url = songList.get(position).getUrl();
            // A downloaded copy in the Music folder is preferred over streaming the remote URL.
            // MPlayerService.url keeps the remote URL either way.
            if (!checkFileExists(position, songList).equals("")) {
                getPlayer().setSource(checkFileExists(position, songList), songList.get(position).getSubHeader(), songList.get(position).getHeader(), songList.get(position).getDuration());
            } else {
                getPlayer().setSource(songList.get(position).getUrl(), songList.get(position).getSubHeader(), songList.get(position).getHeader(), songList.get(position).getDuration());
            }
        } else {
            MPlayerService.artist.setVisibility(View.GONE);
            if (updatePlayList)
                DataController.songSavedList = DataController.preparedSongSavedList;
            MPlayerService.url = "";
            MPlayerService.songTitle = songSavedList.get(position).getTitle();
            // Saved items play from the Music folder by file name, with an empty artist and
            // duration.
            getPlayer().setSource(Environment.getExternalStorageDirectory() + File.separator +
                    Environment.DIRECTORY_MUSIC + File.separator + songSavedList.get(position).getFileName(), "", songSavedList.get(position).getTitle(), "");
            // Saved items carry no duration, so it is read from MPlayerService.player after
            // setSource.
            MPlayerService.duration = uu.formatTime(String.valueOf(MPlayerService.player.getDuration()));
        }
        playerStopped = false;
    }

    /**
     * Missing keys become "", so after resetUserData all four fields are "".
     */
    private void updateUserData() {
        avatarUrl = sharedPrefs.getString("avatar_url", "");
        token = sharedPrefs.getString("auth_token", "");
        userID = sharedPrefs.getString("user_id", "");
        userName = sharedPrefs.getString("user_name", "");
    }

    /**
     * Commits all four values, then reloads them so the static fields match what was stored.
     */
    public void saveUserData() {
        ed.putString("avatar_url", avatarUrl);
        ed.putString("auth_token", token);
        ed.putString("user_id", userID);
        ed.putString("user_name", userName);
        ed.commit();
        updateUserData();
    }

    public void resetUserData(){
        ed.remove("avatar_url");
        ed.remove("auth_token");
        ed.remove("user_id");
        ed.remove("user_name");
        ed.commit();
        updateUserData();
    }
}
