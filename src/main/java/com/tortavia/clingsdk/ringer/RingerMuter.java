package com.tortavia.clingsdk.ringer;

import android.content.Context;
import android.media.AudioManager;

/** 
 * 
 *   Help mute the ringer for a short period. 
 *   it provides 2 methods to save and restore ringer mode 
 *   combination of the 2 methods can give one extra method
 *   muteRingerBriefly(): brief period ringer is set to mute 
 * 
 * */
public class RingerMuter {
	/**
	 * Holds the mode read by the most recent saveAndMuteRinger; restoreRinger writes this value
	 * back.
	 */
	private static int savedRingerMode = AudioManager.RINGER_MODE_NORMAL;
    private static void setRingerMode(Context context,int mode)
    {
    	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	am.setRingerMode(mode);
    }	
    private static int getRingerMode(Context context)
    {
    	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	return am.getRingerMode();
    }	
    
    private static void saveAndMuteRinger(Context context) {
		savedRingerMode = getRingerMode(context);
		
       	setRingerMode(context,AudioManager.RINGER_MODE_SILENT);
    }

    private static void restoreRinger(Context context) {
    	setRingerMode(context,savedRingerMode);
    }

    /**
     * Blocks the calling thread for about 600 ms while the ringer is silent, then puts back the
     * earlier mode. If the ringer was already silent, it returns at once and the ringer stays
     * silent.
     */
    public static void muteRingerBriefly(Context context)
    {
    	saveAndMuteRinger(context);
    	if (RingerMuter.savedRingerMode == AudioManager.RINGER_MODE_SILENT) {
    		//already silent -> leave the mode unchanged
    	} else {
    		try {
				Thread.sleep(600);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		// Runs even when the sleep is interrupted, so the ringer is not left muted.
    		restoreRinger(context);
    	}
    }
}
