/*
 * Drives the on-screen audio player: it binds the player views from the DataController's activity,
 * loads and starts tracks, toggles play and pause, steps through the song list, and keeps the seek
 * bar in step with playback. The constructor calls restorePlayerState, which rebinds the views.
 * When the player is not stopped, it repaints title, artist, times and progress from fields held
 * under the DataController. It then wires the click and seek listeners and starts a once-a-second
 * update loop. setSource loads a new track: it resets the MediaPlayer, shows the spinner and
 * prepares the source, and the prepared callback starts playback. On completion, nextTrack hands
 * the next wrapped index to DataController.playSong.
 */
package com.evlevex.vkMusic3;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class MPlayer{
	
	private DataController dc;
	private Context context;
	
	/**
	 * Shared helper used for the time text in the update loop and for loading the album image.
	 */
	UIUtils uu = new UIUtils();
	
	/**
	 * Views are bound at once, so the activity's layout must already hold the player views;
	 * findViewById returns null for a missing id, and the later setVisibility calls would throw.
	 */
	public MPlayer(Context context){
		this.context = context;
		restorePlayerState();
	}
	
	public void restorePlayerState(){
		// Each restore makes a new DataController and reads every view and all player state
		// through it.
		dc = new DataController();
		
		//restore buttons
		dc.mps.btnNext = (ImageButton)dc.activity.findViewById(R.id.player_next);
		dc.mps.btnPrev = (ImageButton)dc.activity.findViewById(R.id.player_prev);
		
		//restore texts
		dc.mps.title = (TextView)dc.activity.findViewById(R.id.audio_title);
		dc.mps.artist = (TextView)dc.activity.findViewById(R.id.audio_title_2);
		dc.mps.playerView = (LinearLayout)dc.activity.findViewById(R.id.player_view);
		
		//restore play/pause buttons and progressbar
		dc.mps.btnPlayPause = (ImageButton)dc.activity.findViewById(R.id.player_btn_play);
		dc.mps.pb = (ProgressBar)dc.activity.findViewById(R.id.player_pb);
		
		//restore timing
		dc.mps.seek = (SeekBar)dc.activity.findViewById(R.id.seek);
		// The update loop of an earlier restore is dropped, so only one runs.
		if(dc.mps.seekHandler != null) dc.mps.seekHandler.removeCallbacksAndMessages(null);
		// A Handler with no arguments binds to the calling thread's Looper, so this must run on a
		// looper thread; the UI thread fits, since views are touched here too.
		dc.mps.seekHandler = new Handler();
		dc.mps.totalTime = (TextView)dc.activity.findViewById(R.id.player_total_time);
		dc.mps.currentTime = (TextView)dc.activity.findViewById(R.id.player_current_time);
		dc.mps.seekView = (LinearLayout)dc.activity.findViewById(R.id.seek_view);
		
		//restore visualizer and album art
		dc.mps.mVisualizerView = (VisualizerView)dc.activity.findViewById(R.id.player_visualizer);
		dc.mps.albumArt = (ImageView)dc.activity.findViewById(R.id.player_album_art);
		// Art and visualizer start hidden; the art reappears only after the lookup returns an
		// image, and the visualizer only while playing.
		dc.mps.albumArt.setVisibility(View.GONE);
		dc.mps.mVisualizerView.setVisibility(View.GONE);
		
		//restore values
		if(!dc.playerStopped){
			//set texts
			{
				// The button shows the action it will take: the play icon while paused, the pause
				// icon while playing.
				if(!dc.mps.player.isPlaying()) dc.mps.btnPlayPause.setImageResource(R.drawable.ic_action_play);
				else {
					dc.mps.mVisualizerView.setVisibility(View.VISIBLE);
					dc.mps.btnPlayPause.setImageResource(R.drawable.ic_action_pause);
				}
				dc.mps.title.setText(dc.mps.songTitle);
				dc.mps.artist.setText(dc.mps.artistName);
				
				dc.mps.totalTime.setText(dc.mps.duration);
				//set player screen visible
				dc.mps.playerView.setVisibility(View.VISIBLE);
				dc.mps.seekView.setVisibility(View.VISIBLE);
				// This is the same end state the prepared callback in setSource reaches: spinner
				// hidden, button and seek row shown.
				dc.mps.pb.setVisibility(View.GONE);
				dc.mps.btnPlayPause.setVisibility(View.VISIBLE);
			}
			//restore progress
			{
				// Max and progress are both in milliseconds from the MediaPlayer. A 3:30 track
				// gives a max of 210000, the same scale the update loop writes.
				dc.mps.seek.setMax(dc.mps.player.getDuration());
				dc.mps.seek.setProgress(dc.mps.player.getCurrentPosition());
			}
			refreshAlbumArt(dc.mps.artistName, dc.mps.songTitle);
	   }
		//init buttons
		{
			// Listeners are set anew on each restore, replacing any earlier ones on these views.
			dc.mps.btnPlayPause.setOnClickListener(new View.OnClickListener(){
	        	 public void onClick(View v){
	        		 	changePlayPause();
	        	 }
	         });
			dc.mps.btnNext.setOnClickListener(new View.OnClickListener(){
	        	 public void onClick(View v){
	        		 nextTrack();
	        	 }
	   		});
			dc.mps.btnPrev.setOnClickListener(new View.OnClickListener(){
	        	 public void onClick(View v){
	        		 prevTrack();
	        	 }
	   		});
		}
		// The first tick comes one second later; the runnable then keeps rescheduling itself.
		seekUpdation();  
		dc.mps.seek.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){ 
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Only user drags move the player. setProgress from the update loop also fires this
               // with fromUser false, so without that check the player would seek to its own
               // position every second.
               if(dc.mps.player != null && fromUser){ dc.mps.player.seekTo(progress); } 
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}});
	}
	
	public void initVisualizer(MediaPlayer pl){
		// The Visualizer is tied to the player's audio session, and creating one needs the
		// RECORD_AUDIO permission. The capture size takes index 1 of getCaptureSizeRange, the
		// largest allowed size.
		dc.mps.mVisualizer = new Visualizer(pl.getAudioSessionId());
		dc.mps.mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);	 
		// Only waveform capture is on (flags true, false), at the maximum rate, and each buffer
		// goes to the view. Capture begins only once the caller calls setEnabled(true).
		dc.mps.mVisualizer.setDataCaptureListener(
				new Visualizer.OnDataCaptureListener() {
					public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
							int samplingRate) {
							dc.mps.mVisualizerView.updateVisualizer(bytes);
							}
							public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {}
				}, Visualizer.getMaxCaptureRate(), true, false);
	}
	
	/**
	 * Steps back with wraparound: from index 0 it jumps to the last index of whichever list is
	 * playing, so 5 saved songs give 4. An empty list yields -1, which is passed on.
	 */
	public void prevTrack(){
		DataController.songPosition--;
		if(DataController.songPosition < 0){
			if(!DataController.playingSaved) DataController.songPosition = DataController.songList.size()-1;
			else DataController.songPosition = DataController.songSavedList.size()-1;
		}
		dc.playSong(DataController.songPosition, false);
	}
	
	/**
	 * Steps forward, wrapping to 0 past the end of the active list; index 4 of 5 becomes 0.
	 */
	public void nextTrack(){
		DataController.songPosition++;
		if(!DataController.playingSaved){
			if(DataController.songPosition >= DataController.songList.size()) DataController.songPosition = 0;
		}
		else {
			if(DataController.songPosition >= DataController.songSavedList.size()) DataController.songPosition = 0;	
		}
		dc.playSong(DataController.songPosition, false);
	}
	
	/**
	 * Each call posts one more self-repeating loop on the current handler.
	 */
	public void seekUpdation(){   
		dc.mps.seekHandler.postDelayed(updateTime, 1000);
	}
	   
	Runnable updateTime=new Runnable(){ 
	   public void run(){
	      // Positions are in milliseconds and divided by 1000 for whole seconds, so 95500 becomes
	      // "95" for the formatter.
	      if(dc.mps.player != null){ 
	    	  dc.mps.seek.setProgress(dc.mps.player.getCurrentPosition()); 
	    	  dc.mps.currentTime.setText(uu.formatTime(String.valueOf(dc.mps.player.getCurrentPosition()/1000)));
	      }
	      // The runnable reschedules itself unconditionally, so the seek bar and the time text
	      // refresh every second until the next restorePlayerState drops it.
	      dc.mps.seekHandler.postDelayed(this, 1000);
	   }
	};
	
	/**
	 * The request is posted with zero delay on a new Handler for the calling thread, so it runs
	 * after the current message finishes rather than inline.
	 */
	private void refreshAlbumArt(final String artist, final String track)
	{
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				RequestParams rp = new RequestParams();
				rp.put("method", "track.getInfo");
				rp.put("artist", artist);
				rp.put("track", track);
				rp.put("autocorrect", "1");
				rp.put("format", "json");
				rp.put("api_key", "YOUR_LASTFM_API_KEY");
				// Failures leave the art hidden, as it was set before the call.
				HttpClientLastFm.post(rp, new JsonHttpResponseHandler(){
					
				    public void onFailure(int statusCode, Header[] headers, JSONObject resp, Throwable t){
				    
				    }
					
			        @Override
			        public void onSuccess(int statusCode, Header[] headers, JSONObject response){
			            try{
			            	// Reads track, then album, then the third entry (index 2) of the image
			            	// array, then its "#text" URL. A missing key or a shorter array
			            	// throws, the catch swallows it, and the art stays hidden.
			            	uu.setImage(response.getJSONObject("track").getJSONObject("album").getJSONArray("image").getJSONObject(2).getString("#text"), dc.mps.albumArt, -1, dc.activity);
			            	dc.mps.albumArt.setVisibility(View.VISIBLE);
			            }
					    catch (Exception je){;}
			        }
			        
			        @Override
			        public void onFinish(){
			        }
				});
			}
		}, 0);
	}
	
	
	/**
	 * The same source with the player view already visible counts as the current track, so a tap
	 * toggles play and pause instead of reloading. Any other source gets a full load.
	 */
	public void setSource(String src, final String artist, final String title, final String duration){
		try{
			if(!dc.mps.source.equals(src) || dc.mps.playerView.getVisibility() != View.VISIBLE ){
				// reset returns the MediaPlayer to the idle state, which setDataSource requires;
				// calling setDataSource on a prepared player throws IllegalStateException.
				dc.mps.player.reset();
				dc.mps.mVisualizerView.setVisibility(View.GONE);
				dc.mps.albumArt.setVisibility(View.GONE);
				
				refreshAlbumArt(artist, title);
			
				dc.mps.duration = duration;
				dc.mps.artistName = artist;
				dc.mps.songTitle = title;
				dc.mps.source = src;
				
				// The notification shows with both flags true while loading; the prepared, paused
				// and failed states use the other pairs below.
				dc.mps.showNotification(true, true);
				
				//set visibility
				{
					//setup textview & buttons and visualizer
					dc.mps.pb.setVisibility(View.VISIBLE);
					dc.mps.btnPlayPause.setVisibility(View.GONE);
					// The pause icon is set in advance because playback starts by itself once the
					// player is prepared.
					dc.mps.btnPlayPause.setImageResource(R.drawable.ic_action_pause);
					dc.mps.title.setText(title);
					dc.mps.artist.setText(artist);
					dc.mps.totalTime.setText(duration);
					//set player screen visible
					dc.mps.playerView.setVisibility(View.VISIBLE);
					dc.mps.seekView.setVisibility(View.GONE);
				}
				// Sources starting with "http" stream through prepareAsync, keeping the UI thread
				// free; any other source is taken as a local path and prepared blocking.
				if(src.startsWith("http")) {
					dc.mps.player.setDataSource(context, Uri.parse(src));
					dc.mps.player.prepareAsync();
					dc.mps.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				        @Override
				        public void onPrepared(MediaPlayer pl) {
				        	dc.mps.showNotification(true, false);
				        	dc.mps.pb.setVisibility(View.GONE);
				        	dc.mps.seekView.setVisibility(View.VISIBLE);
				        	dc.mps.btnPlayPause.setVisibility(View.VISIBLE);
				        	pl.start();
				        	dc.mps.mVisualizerView.setVisibility(View.VISIBLE);
				        	// For streams, the total time text keeps the duration string passed
				        	// in; only the local branch recomputes it from the file.
				        	dc.mps.seek.setMax(dc.mps.player.getDuration());
				        	//start the visualizer
				        	if (dc.mps.mVisualizer == null) {
				        		initVisualizer(pl);				
				        		dc.mps.mVisualizer.setEnabled(true);
				        	}
				        }
				    });
				}
				else {
					dc.mps.player.setDataSource(src);
					dc.mps.player.prepare();
					dc.mps.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				        @Override
				        public void onPrepared(MediaPlayer pl) {
				        	dc.mps.showNotification(true, false);
				        	dc.mps.pb.setVisibility(View.GONE);
				        	dc.mps.seekView.setVisibility(View.VISIBLE);
				        	dc.mps.btnPlayPause.setVisibility(View.VISIBLE);
				        	pl.start();
				        	dc.mps.mVisualizerView.setVisibility(View.VISIBLE);
				        	// A 215000 ms file becomes "215" for the formatter, replacing the
				        	// duration text passed in.
				        	dc.mps.duration = uu.formatTime(String.valueOf(pl.getDuration()/1000));
				        	dc.mps.totalTime.setText(dc.mps.duration);
				        	dc.mps.seek.setMax(dc.mps.player.getDuration());
				        	//start the visualizer
				        	if (dc.mps.mVisualizer == null) {
				        		initVisualizer(pl);
				        		dc.mps.mVisualizer.setEnabled(true);
				        	}
				        }
				    });
				}

				//on completion
				dc.mps.player.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){
					public void onCompletion(MediaPlayer mediaPlayer) {
						// Playback advances by itself unless the DataController's stopped flag is
						// set.
						if(!dc.playerStopped) nextTrack();
					}
				});
			}
			else changePlayPause();
		}
		catch(Exception e){
			// A track that cannot be loaded gets the play button back in place of the spinner,
			// and tapping its row again loads it anew.
			dc.mps.source = "";
			dc.mps.pb.setVisibility(View.GONE);
			dc.mps.btnPlayPause.setImageResource(R.drawable.ic_action_play);
			dc.mps.btnPlayPause.setVisibility(View.VISIBLE);
			dc.mps.showNotification(false, false);
		}
	}
	
	public void pause(){
		dc.mps.player.pause();
		//turn off visualizer
   	 	dc.mps.mVisualizerView.setVisibility(View.GONE);
   	 	//setup textview & buttons
    	dc.mps.pb.setVisibility(View.GONE);
    	dc.mps.btnPlayPause.setVisibility(View.VISIBLE);
    	dc.mps.showNotification(false, false);
    	dc.mps.btnPlayPause.setImageResource(R.drawable.ic_action_play);
	}
	
	/**
	 * The toggle follows isPlaying, not the icon, so a stale icon corrects itself on the next tap.
	 */
	public void changePlayPause(){
		//setup textview & buttons
		dc.mps.pb.setVisibility(View.GONE);
		dc.mps.btnPlayPause.setVisibility(View.VISIBLE);
		if(dc.mps.player.isPlaying()){
			dc.mps.btnPlayPause.setImageResource(R.drawable.ic_action_play);
			dc.mps.showNotification(false, false);
			dc.mps.player.pause();
			//turn off visualizer
			dc.mps.mVisualizerView.setVisibility(View.GONE);
		 }
		 else{
			//setup buttons
			dc.mps.btnPlayPause.setImageResource(R.drawable.ic_action_pause);
			dc.mps.showNotification(true, false);
			dc.mps.player.start();
			dc.mps.mVisualizerView.setVisibility(View.VISIBLE);
		}
	}
	
}
