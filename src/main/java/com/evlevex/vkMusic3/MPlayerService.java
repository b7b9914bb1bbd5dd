/*
 * Runs as a started and bound service that owns one static MediaPlayer for the whole process. It
 * also keeps static references to the on-screen player views, the current url, title and artist,
 * and the headset and phone receiver. Clients bind through MyBinder to get this instance, register
 * the receiver once, and then call showNotification and stopPlayer. The ongoing notification
 * always uses id 0, so each showNotification call replaces the previous one and cancelNotification
 * removes it.
 */
package com.evlevex.vkMusic3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

public class MPlayerService extends Service {
	DataController dc;
	static ProgressBar pb;
	static ImageButton btnPlayPause;
	static ImageButton btnPrev;
	static ImageButton btnNext;
	static ImageButton btnClose;
	static LinearLayout playerView;
	static LinearLayout seekView;
	static SeekBar seek;
	static LinearLayout playerExtended;
	static TextView currentTime;
	static TextView totalTime;
	static ImageView albumArt;
	static Handler seekHandler;
	static TextView title;
	static TextView artist;
	static String duration;
	static PlayerReceiver playerReceiver;
	static VisualizerView mVisualizerView;
	static Visualizer mVisualizer;
	/**
	 * The player is static, so it outlives any single service instance, and stopPlayer resets it
	 * rather than releasing it so it can be used again.
	 */
	static MediaPlayer player = new MediaPlayer();
	static String source = "";
	static String url ="";
	static String artistName;
	
	MyBinder binder = new MyBinder();
	static String songTitle = "";	//название композиции
	
	/**
	 * Both getters read static fields, so they return the last values set through any instance;
	 * after stopPlayer both return empty strings.
	 */
	public String getUrl(){
		return url;
	}
	
	public String getTitle(){
		return songTitle;
	}
	
	// Остановка плеера
	public void stopPlayer(){
		// seekView and playerView must already be assigned before stopPlayer is called, because
		// the first two lines dereference them.
		seekView.setVisibility(View.GONE);
		playerView.setVisibility(View.GONE);
		dc.playerStopped=true;
		dc.songList = null;
		dc.songSavedList = null;
		source = "";
		url = "";
		cancelNotification();
		player.reset();			//высвобождаем ресурсы для вызова setDataSource при перезапуске плеера
	}
	/**
	 * replacePlayToPause shows the pause icon instead of play. showProgress swaps the play button
	 * for the spinner. For example, showNotification(true, false) shows the pause icon, hides the
	 * spinner and sets the ticker to "artist - title".
	 */
	public void showNotification(boolean replacePlayToPause, boolean showProgress) {
		RemoteViews contentView = new  RemoteViews(getPackageName(), R.layout.player_status_bar);
		contentView.setTextViewText(R.id.audio_title_2, artistName);
		contentView.setTextViewText(R.id.audio_title, songTitle);
		if(replacePlayToPause)
			contentView.setImageViewResource(R.id.player_btn_play,R.drawable.ic_action_pause);
		else contentView.setImageViewResource(R.id.player_btn_play,R.drawable.ic_action_play);
		NotificationCompat.Builder mBuilder = 
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.icon)
		        .setContentTitle(artistName + " - " + songTitle)
		        .setContentText(
		        		getString(R.string.press_to_stop))
		        		.setContent(contentView)
		        		.setOngoing(true);
		// When showProgress is true, no ticker is set in this branch, but the empty-artist branch
		// below still sets one from the title.
		if(!showProgress)
		{
			contentView.setViewVisibility(R.id.player_pb, View.GONE);
			contentView.setViewVisibility(R.id.player_btn_play, View.VISIBLE);
			mBuilder.setTicker(artistName + " - " + songTitle);
		}
		else
		{
			contentView.setViewVisibility(R.id.player_pb, View.VISIBLE);
			contentView.setViewVisibility(R.id.player_btn_play, View.GONE);
		}
		// An empty artist drops the joiner, so the title reads "Song" rather than " - Song". The
		// second text line is hidden further down for the same case.
		if(artistName.equals(""))
		{
		 mBuilder.setContentTitle(songTitle);
		 mBuilder.setTicker(songTitle);
		}
		Intent intentOpen = new Intent(this, MainActivity.class);
		Intent intentStop = new Intent(this, NotificationHandlerService.class);
		Intent intentNext = new Intent(this, NotificationHandlerService.class);
		Intent intentPrev = new Intent(this, NotificationHandlerService.class);
		Intent intentPlayPause = new Intent(this,  NotificationHandlerService.class);
		intentStop.putExtra("vkMusic2", "stop");
		intentNext.putExtra("vkMusic2", "next");
		intentPrev.putExtra("vkMusic2", "prev");
		intentPlayPause.putExtra("vkMusic2", "playPause");
		// The four service intents differ only in their "vkMusic2" extra, and Android ignores
		// extras when it matches PendingIntents. Each one therefore needs its own request code;
		// with a single code every button would send the same command.
		PendingIntent pendingIntentOpen = PendingIntent.getActivity(this, 0, intentOpen, 0);
		PendingIntent pendingIntentStop = PendingIntent.getService(this, 1, intentStop, 0);
		PendingIntent pendingIntentNext = PendingIntent.getService(this, 2, intentNext, 0);
		PendingIntent pendingIntentPrev = PendingIntent.getService(this, 3, intentPrev, 0);
		PendingIntent pendingIntentPlayPause = PendingIntent.getService(this, 4, intentPlayPause, 0); 
		mBuilder.setContentIntent(pendingIntentOpen);
		contentView.setOnClickPendingIntent(R.id.player_btn_cancel, pendingIntentStop);
		contentView.setOnClickPendingIntent(R.id.player_next, pendingIntentNext);
		contentView.setOnClickPendingIntent(R.id.player_prev, pendingIntentPrev);
		contentView.setOnClickPendingIntent(R.id.player_btn_play, pendingIntentPlayPause);

		if(artistName.equals(""))
		{
			contentView.setViewVisibility(R.id.audio_title_2, View.GONE);
		}
		else
		{
			contentView.setViewVisibility(R.id.audio_title_2, View.VISIBLE);
		}
		
		// setOnlyAlertOnce stops repeated updates under id 0 from alerting again, and the ongoing
		// flag with auto-cancel off keeps the notification until cancelNotification runs.
		mBuilder.setAutoCancel(false);
		mBuilder.setOnlyAlertOnce(true);
		NotificationManager mNotifyMgr = 
		        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		//контент плеера в нотификации
		
		mNotifyMgr.notify(0, mBuilder.build());
    }
    public void cancelNotification(){
    	NotificationManager nm = 
    			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(0);
    } 
	
	/**
	 * Swiping the app away from recents removes the notification and stops the service.
	 */
	@Override 
	public void onTaskRemoved(Intent rootIntent){
		super.onTaskRemoved(rootIntent);
		cancelNotification();
		stopSelf();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		cancelNotification();
		// Unregistered with the service that registered it, so a new service registers its own.
		if(playerReceiver != null){
			unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		stopSelf();
	}
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		cancelNotification();
		stopSelf();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	/**
	 * getService hands back the outer instance directly, so binding gives a usable reference only
	 * inside this process.
	 */
	class MyBinder extends Binder {
		MPlayerService getService() { // получаем экземпляр
			return MPlayerService.this;
		}
		}
	@Override
	public void onCreate() {
		super.onCreate();
	
	}
	
	/**
	 * Each call registers a new receiver for headset plug and phone state changes. The caller
	 * checks the static playerReceiver for null so that only one is registered; onDestroy
	 * unregisters it and clears the field.
	 */
	public void registerPlayerReceiver(){
		playerReceiver = new PlayerReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED );
        registerReceiver(playerReceiver, intentFilter);
	}
}
