/*
 * Handles taps from notification buttons on the IntentService worker thread. The "vkMusic2" string
 * extra picks stop, next, prev or playPause, and each is passed to the player reached through
 * DataController.
 */
package com.evlevex.vkMusic3;

import android.app.IntentService;
import android.content.Intent;

public class NotificationReceiverService extends IntentService{
	
	DataController dc = new DataController();

	public NotificationReceiverService() {
		super("NotificationReceiverService");

	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// If the extra is missing, equals throws, and that is caught and ignored along with any
		// player error.
		try{

			if (intent.getStringExtra("vkMusic2").equals("stop")){
				dc.mps.stopPlayer();
			}
			if (intent.getStringExtra("vkMusic2").equals("next")){
				dc.getPlayer().nextTrack();
			}
			if (intent.getStringExtra("vkMusic2").equals("prev")){
				dc.getPlayer().prevTrack();
			}
			if (intent.getStringExtra("vkMusic2").equals("playPause")){
				dc.getPlayer().changePlayPause();
			}
			
		}catch(Exception e){
		}

	}


	
	
}
