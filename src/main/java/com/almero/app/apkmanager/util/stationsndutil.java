/*
 * Prepares a one-shot alert from the device's ringer mode and ringer vibrate setting, then plays
 * it. The constructor runs initsound, which can create a sound player, a vibrator handle, or both;
 * playsnd then uses whichever of them is non-null. The sound path comes from the default shared
 * preferences of the com.almero.app.mms package, under the key typeAlarmBell. The
 * notification-stream volume is read once at construction and turned into player gain only at
 * playback.
 */
package com.almero.app.apkmanager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.IOException;

public class stationsndutil {
	
	/**
	 * Set only when a sound path was found and prepare succeeded; the completion listener and
	 * releaseplayer set it back to null, so a later playsnd call skips the sound.
	 */
	private MediaPlayer msndplayer = null;
	private Vibrator mvibrator = null;
	private String msoundpath = null;
	/**
	 * Read only in the sound branches of initsound; otherwise it stays 0, which maps to zero gain.
	 */
	private int mvolume;
	Context mcontext = null;
	/**
	 * Vibration length in milliseconds, used by playsnd.
	 */
	final int TIME_VIBRATOR = 100;
	
	public stationsndutil(Context context) {
		
		mcontext = context;
		initsound();
	}
	
	private void makeAudiomode() {
		
		try {
			// If the package is not installed, NameNotFoundException is caught silently and no
			// player is created.
			Context mMmsContext = mcontext.createPackageContext ("com.almero.app.mms", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			
			if (mMmsContext != null) {
				SharedPreferences   mPrefs = PreferenceManager.getDefaultSharedPreferences(mMmsContext);
		        if (mPrefs != null) {
				   msoundpath = mPrefs.getString("typeAlarmBell", null);
			       if (msoundpath != null) {
				
				        msndplayer = new MediaPlayer();
				        if (msndplayer != null) {
				        	
				        	msndplayer.setDataSource(msoundpath);				        	
				            // prepare is synchronous and must succeed before playsnd can call
				            // start; any failure is caught below and the player is released.
				            msndplayer.prepare();
				            // The player is freed after one complete playback.
				            msndplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

	        		            public void onCompletion(MediaPlayer mp) {
	        		            	
	        		            	stationsndutil.this.msndplayer.stop();
	        		            	stationsndutil.this.msndplayer.release();
	        		            	stationsndutil.this.msndplayer = null;
	        		            }
			                });
				        }
			       }
		        }
			}
		}
		catch(PackageManager.NameNotFoundException e) {  		
		}
		catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Drops the partly set up player so that playsnd will not try to start it.
            releaseplayer();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            releaseplayer();
        } catch (IOException e) {
            e.printStackTrace();
            releaseplayer();
        }
	}
	
	private void releaseplayer() {
		
		if (msndplayer != null) {
			msndplayer.release();
			msndplayer = null;
		}
	}
	
	private void makeVibratemode(long vi_time_ms) {
		
	        // Only gets the vibrator handle; playsnd does the actual vibrating.
	        mvibrator = (Vibrator)mcontext.getSystemService(Context.VIBRATOR_SERVICE);
	        
	        if (mvibrator == null) {
	        }
	}

	/**
	 * Chooses the output by ringer mode, then by vibrate setting. For example, silent mode with
	 * ONLY_SILENT gives vibration only, while normal mode with ONLY_SILENT gives sound only. It
	 * always returns true.
	 */
	private boolean initsound() {
		
       AudioManager am = (AudioManager)mcontext.getSystemService(Context.AUDIO_SERVICE);            
       int nRingerMode =  am.getRingerMode();
       int nVibMode = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
      
       switch(nRingerMode) {
       
         case AudioManager.RINGER_MODE_SILENT:    		    		
    		  switch(nVibMode) {
    		    case AudioManager.VIBRATE_SETTING_OFF : 
    		         break;
     		  	case AudioManager.VIBRATE_SETTING_ON : 
     		           break;
     		  	case AudioManager.VIBRATE_SETTING_ONLY_SILENT : 
     		             makeVibratemode(TIME_VIBRATOR);
     		             break;
     		  	default : 
     		             makeVibratemode(TIME_VIBRATOR);
     		           break;
    		  }
           break;
    		  
        case AudioManager.RINGER_MODE_VIBRATE:
        
    	    	switch(nVibMode) {
  		  
    		   case AudioManager.VIBRATE_SETTING_OFF : 
    		              break;
     		  	case AudioManager.VIBRATE_SETTING_ON : 
     		               makeVibratemode(TIME_VIBRATOR);
     		               break;
     		  	case AudioManager.VIBRATE_SETTING_ONLY_SILENT : 
     		               makeVibratemode(TIME_VIBRATOR);
     		               break;
     		  	default : 
     		               makeVibratemode(TIME_VIBRATOR);
     		                 break;
    		   }
    	  break;
    	  
        case AudioManager.RINGER_MODE_NORMAL:    	    	    		
		  
		     makeAudiomode();
		     // Volume is read only where sound may play.
		     mvolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		     switch(nVibMode) {
		   
		    case AudioManager.VIBRATE_SETTING_OFF : 
		            break;
 		  	case AudioManager.VIBRATE_SETTING_ON : 
 		            makeVibratemode(TIME_VIBRATOR);
 		            break;
 		  	case AudioManager.VIBRATE_SETTING_ONLY_SILENT : 
 		             break;
 		  	default : 
 		            makeVibratemode(TIME_VIBRATOR);
 		            break;
 		    }
         break;
         
        default:    	    	
    		  
			 // For an unrecognised ringer mode, both sound and vibration are prepared.
			 makeAudiomode();
			 mvolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			 makeVibratemode(TIME_VIBRATOR);
			 break;
    	
       }
        
        return true;
	}	  

    // Maps stream volume steps 1-7 to player gain; any other value mutes.
    private float getrealvolumevalue(int volume) {

      float vol_value = 0.0f;
      // Most steps give step × 0.14, for example 3 gives 0.42, but step 7 gives 1.0; 0 and values
      // above 7 give zero gain.
      switch(volume) {
        case 1 :
              vol_value = 0.14f;
              break;
        case 2 :
              vol_value = 0.28f;
              break;
        case 3 :
              vol_value = 0.42f;
              break;
        case 4 :
              vol_value = 0.56f;
              break;
        case 5 :
              vol_value = 0.7f;
              break;
        case 6 :
              vol_value = 0.84f;
              break;
        case 7 :
              vol_value = 1.0f;
              break;
        default :
              break;
      }

	return vol_value;
    }

	public void playsnd() {
		
		if (msndplayer != null) {
			
		    // Applies the same gain to both the left and right channels.
		    msndplayer.setVolume(getrealvolumevalue(mvolume), getrealvolumevalue(mvolume));
		    msndplayer.start();
		}
		
		if (mvibrator != null) {
			
		    mvibrator.vibrate(TIME_VIBRATOR);
		}
		
	}
	
	
}
