/*
 * Carries out one player command for each start request and then stops itself; it does not accept
 * binding.
 */
package com.evlevex.vkMusic3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationHandlerService extends Service {
	DataController dc = new DataController();
	  @Override
	    public void onCreate() {
	        super.onCreate();
	    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        
     }
 
        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means no client can bind to this service.
            return null;
        }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			// A null intent or a missing "vkMusic2" extra throws on equals, the empty catch
			// swallows it, and the service still stops. stop goes through the static
			// DataController.mps, and the other commands through dc.getPlayer().
			if(intent.getStringExtra("vkMusic2").equals("stop")){
				DataController.mps.stopPlayer();
			}
			if(intent.getStringExtra("vkMusic2").equals("next")){
				dc.getPlayer().nextTrack();

			}
			if(intent.getStringExtra("vkMusic2").equals("prev")){
				dc.getPlayer().prevTrack();

			}
			if(intent.getStringExtra("vkMusic2").equals("playPause")){
				dc.getPlayer().changePlayPause();
			}

		}catch (Exception e){}

		// Each action is done at once, so the service stops and is not restarted without one.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
