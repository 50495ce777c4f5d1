/*
 * Ends the current phone call by one of two routes. When NotificationUtils reports telecom
 * support, it uses the platform telecom service. Otherwise it makes reflective calls into the
 * internal telephony interface, first briefly silencing the ringer when required. Failures are
 * logged or printed, never thrown, so callers get no signal whether the call ended.
 */
package com.tortavia.clingsdk.telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.telecom.TelecomManager;

import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.NotificationUtils;
import com.tortavia.clingsdk.ringer.RingerMuter;

import java.lang.reflect.Method;

public class CallRejecter {
	private static final
	String logTag = CallRejecter.class.getSimpleName();
	private CallRejecter() {
	}

	public static void rejectCall(Context context)
    {    	    
    	if (NotificationUtils.isTelecomSupported())
    	{
    		endCallTelecom(context);
    	}
    	else
    		if (NotificationUtils.needsRingerMute())
    	{
    		// muteRingerBriefly sleeps about 600 ms and restores the saved ringer mode before
    		// returning, blocking this thread that long. The legacy hang-up therefore runs only
    		// after the ringer is back. If the ringer was already silent, muteRingerBriefly
    		// returns at once.
    		RingerMuter.muteRingerBriefly(context);
    		rejectCallLegacy(context);    		    	
    	}
    		else
    		{
    			rejectCallLegacy(context);    		    	    		
    		}
    }

    @SuppressWarnings("rawtypes")	
    public static void rejectCallLegacy(Context context) {
        // Set up communication with the telephony service

        DebugLog.enableTag(CallRejecter.logTag);
        DebugLog.debugInfo(CallRejecter.logTag, "rejectCallLegacy entered");    	
    	
        try {
            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";

            Class<?> telephonyClass;
            Class<?> telephonyStubClass;
            Class<?> serviceManagerClass;
            Class<?> serviceManagerNativeClass;

            Method telephonyEndCall;
            Method getService;
            Method asInterface;

            Object telephonyObject;
            Object serviceManagerObject;
            telephonyClass = Class.forName(telephonyName);
            // Takes the first public member class of ITelephony as its stub; if there is none, the
            // index throws and the catch below absorbs it.
            telephonyStubClass = telephonyClass.getClasses()[0];

            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);

            getService = serviceManagerClass.getMethod("getService", String.class);
            asInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

            String name = "phone";
            // A local Binder with a placeholder descriptor is passed to
            // ServiceManagerNative.asInterface to get a service-manager object, whose getService
            // then looks up the phone binder by name.
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            serviceManagerObject = asInterface.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(
                    serviceManagerObject, name);
            Method serviceMethod = telephonyStubClass.getMethod("asInterface",
                    IBinder.class);
            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyEndCall = telephonyClass.getMethod("endCall");
            
            telephonyEndCall.invoke(telephonyObject);

        } catch (Exception ex) { // Many things can go wrong with reflection calls
        	// Every reflective failure ends here as a warning and is not rethrown.
        	DebugLog.warn(CallRejecter.logTag, "FATAL ERROR: could not connect to telephony subsystem" );
        }
    }

	/**
	 * Lint's API-level check is suppressed, so isTelecomSupported is checked again to guard
	 * callers that reach this method directly.
	 */
	@SuppressLint("NewApi")
	public static void endCallTelecom(Context context) {
    	if (NotificationUtils.isTelecomSupported()) {
    		TelecomManager telecomManager = (TelecomManager) context
    				.getSystemService(Context.TELECOM_SERVICE);
    		if (telecomManager != null) {
    			try {
					// endCall can throw, for example a SecurityException without call-answering
					// permission. The exception is printed and swallowed, so the method returns
					// normally either way.
					telecomManager.endCall();
				} catch (Exception e) {
					e.printStackTrace();
				} 
    		}
    	}
    }
}
