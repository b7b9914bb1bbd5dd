/*
 * Pauses playback when headphones are unplugged or when a call rings or is answered, but only
 * while DataController says the player is not stopped. Each broadcast that arrives during playback
 * also registers the phone-state listener with the TelephonyManager again.
 */
package com.evlevex.vkMusic3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PlayerReceiver extends BroadcastReceiver{
	
	Context context;
	TelephonyManager telManager;

	DataController dc = new DataController();
	
	public PlayerReceiver() {

	}
	
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (!dc.playerStopped){
	    	if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
	            // A state of 0 means unplugged; any other value, including the -1 default for a
	            // missing extra, leaves playback alone.
	            int state = intent.getIntExtra("state", -1);
	            switch (state) {
	                case 0:
	                	dc.getPlayer().pause();
	                    break;
	            }
	        }
	    	telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	telManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
		}
	
	}


	/**
	 * The idle call state is not handled, so playback is never resumed after a call.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
	 public void onCallStateChanged(int state, String incomingNumber) {
	    switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				try{
					if (!dc.playerStopped)
						dc.getPlayer().pause();
				} catch(Exception e){}
			break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				try{
					if (!dc.playerStopped)
						dc.getPlayer().pause();
				} catch(Exception e){}
				break;				
			}
		}
	};
	
}
