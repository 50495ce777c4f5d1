/*
 * Turns the phone's incoming SMS and call-state system broadcasts into app-level notifications
 * while the service is alive. The receiver is registered in onCreate and unregistered in
 * onDestroy. For each event it builds a ClingCallSmsModel, hands it to AppContext and then sends
 * an extra-less broadcast, so listeners must read the model from AppContext rather than from the
 * intent. Two fields, ringing and incomingNumber, carry call state across separate PHONE_STATE
 * broadcasts so that a ring followed directly by idle can be reported as a missed call.
 */
package com.tortavia.clingsdk.systembroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.tortavia.clingsdk.model.ClingCallSmsModel;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.BaseClingService;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;

public final class ClingSystemBroadcastService extends BaseClingService {
    private static String TAG = ClingSystemBroadcastService.class.getSimpleName();

    private String smsAction = "android.provider.Telephony.SMS_RECEIVED";
    private String phoneStateAction = "android.intent.action.PHONE_STATE";
    /**
     * Set only when a RINGING broadcast carries a non-empty number; cleared on OFFHOOK or IDLE, so
     * on IDLE it tells an unanswered ring apart from a call that was picked up.
     */
    private boolean ringing = false;
    /**
     * After a ring this holds the resolved contact name, not the raw number; the missed-call model
     * reuses it, and IDLE resets it to null.
     */
    private String incomingNumber = null;

    /**
     * Empty binder type; onBind returns an instance of it, which exposes no methods to clients.
     */
    public class LocalBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.debugInfo(TAG, "ClingSystemBroadcastService onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.enableTag(TAG);
        DebugLog.debugInfo(TAG, "ClingSystemBroadcastService onCreate");

        // Registration happens here and unregistration in onDestroy, so the receiver lives exactly
        // as long as this service instance.
        registerPhoneReceiver();
    }

    @Override
    public void onDestroy() {
        unregisterPhoneReceiver();
        DebugLog.debugInfo(TAG, "ClingSystemBroadcastService onDestroy");
        super.onDestroy();
    }

    private final IBinder binder = new LocalBinder();

    /**
     * 电话广播接收器
     */
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            DebugLog.debugInfo(TAG, "got system broadcast: " + action);

            // SMS and phone-state broadcasts share one receiver, and the action string picks the
            // branch; any other action does nothing beyond the log line.
            if (action.equals(smsAction)) {
                Object[] pdus = (Object[])intent.getExtras().get("pdus");
                if (pdus != null) {
                    // The text accumulates across PDUs. With parts "Hel" and "lo", the first model
                    // gets "Hel" and the second "Hello", so the model passed to AppContext last
                    // holds the whole joined body.
                    String text = "";
                    for (Object pdu : pdus) {
                        SmsMessage message = SmsMessage.createFromPdu((byte[])pdu);
                        ClingCallSmsModel model = new ClingCallSmsModel();
                        model.mnType = 4;
                        model.mstrNameOrPhoneNo = resolveContactName(message.getOriginatingAddress());
                        // the parts of a long message come in one broadcast
                        text += message.getMessageBody();
                        model.mstrText = text;
                        AppContext.getInstance().setCallSmsModel(model);

                        DebugLog.debugInfo(TAG, "SNS: from(%s): %s", model.mstrNameOrPhoneNo, model.mstrText);
                    }
                }

                // Sent once per SMS broadcast, after the loop, and sent even when no PDUs were
                // present.
                sendActionBroadcast(ACTION_CLING_SN_MSG_SMS);
            } else if (action.equals(phoneStateAction)) {
                TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

                // The branch follows the state reported by TelephonyManager at the moment of
                // receipt, not a state extra from the intent.
                switch (telManager.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING: {
                        DebugLog.debugInfo(TAG, "got phone ringing");
                        ClingUtils.setNotifyType(3);

                        // A missing or empty number skips the whole notification and leaves
                        // ringing unset, so the later IDLE is not reported as a missed call.
                        String num = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        if (num != null && num.length() > 0) {
                            incomingNumber = num;
                            // Notification
                            ClingCallSmsModel model = new ClingCallSmsModel();
                            model.mnType = 1;
                            model.mstrText = ClingCallSmsModel.STRING_PHONE_STATE_INCOMING_CALL;
                            AppContext.getInstance().setCallSmsModel(model);
                            ringing = true;
                            // The name is resolved after the model is handed to AppContext; the
                            // field is then set on that same model object, and the stored name is
                            // kept for a possible missed-call report.
                            incomingNumber = resolveContactName(incomingNumber);
                            model.mstrNameOrPhoneNo = incomingNumber;
                            sendActionBroadcast(ACTION_CLING_SN_MSG_INCOMING_CALL);
                        }
                    }
                    break;
                    case TelephonyManager.CALL_STATE_IDLE: {
                        DebugLog.debugInfo(TAG, "got phone idle");
                        // Ringing still true means OFFHOOK never came in between. RINGING then
                        // IDLE yields a missed-call broadcast, while RINGING, OFFHOOK, IDLE yields
                        // the off-hook action twice, once per state.
                        if (ringing) {
                            if (incomingNumber != null) {
                                ClingCallSmsModel model = new ClingCallSmsModel();
                                model.mnType = 2;
                                model.mstrText = ClingCallSmsModel.STRING_PHONE_STATE_MISSED_CALL;
                                model.mstrNameOrPhoneNo = incomingNumber;
                                AppContext.getInstance().setCallSmsModel(model);

                                sendActionBroadcast(ACTION_CLING_SN_MSG_MISSED_CALL);
                            }

                            ringing = false;
                        } else {
                            sendActionBroadcast(ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK);
                        }

                        incomingNumber = null;
                    }
                    break;
                    // Clearing ringing here is what stops the following IDLE from being treated as
                    // a missed call.
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        DebugLog.debugInfo(TAG, "got phone offhook");
                        if (ringing) {
                            ringing = false;
                        }

                        sendActionBroadcast(ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK);
                    }
                    break;
                    default: {
                        DebugLog.debugInfo(TAG, "got unknown phone state: " + telManager.getCallState());
                    }
                    break;
                }
            }
        }
    };

    /**
     * Both actions go into one filter so the single receiver gets SMS and call-state events alike.
     */
    void registerPhoneReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(smsAction);
        intentFilter.addAction(phoneStateAction);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Must follow a matching registerPhoneReceiver call, since Android rejects unregistering a
     * receiver that is not registered.
     */
    void unregisterPhoneReceiver() {
        unregisterReceiver(receiver);
    }

    // phone module
    private static String resolveContactName(String phoneNumber) {
        String contactName = "unknown";

        if (phoneNumber != null) {
            String name = ClingUtils.lookupContactName(phoneNumber);
            contactName = (name != null && name.length() > 0) ? name : phoneNumber;
        }

        return contactName;
    }
    /**
     * Action strings broadcast by this service; receivers filter on them and then fetch the event
     * details from AppContext.
     */
    public static String ACTION_CLING_SN_MSG_SMS = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS";
    public static String ACTION_CLING_SN_MSG_INCOMING_CALL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL";
    public static String ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK";
    public static String ACTION_CLING_SN_MSG_MISSED_CALL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL";

    public static String ACTION_CLING_SN_MSG_VOICE_MAIL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL";
    public static String ACTION_CLING_SN_MSG_CALENDAR = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR";
    public static String ACTION_CLING_SN_MSG_EMAIL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL";
    public static String ACTION_CLING_SN_MSG_NEWS = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS";
    public static String ACTION_CLING_SN_MSG_FITNESS_HEALTH = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH";
    public static String ACTION_CLING_SN_MSG_BUSSNESS_FINANCE = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE";
    public static String ACTION_CLING_SN_MSG_LOCATION = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION";
    public static String ACTION_CLING_SN_MSG_ENTERTAINMENT = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT";

    /**
     * The broadcast goes through the application context from ClingUtils rather than the service,
     * and nothing is sent if that context is null.
     */
    private static void sendActionBroadcast(String action) {
        Intent intent = new Intent(action);
        Context context = ClingUtils.getAppContext();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Drives the SMS notification path with a fixed sender and body, without any real SMS, using
     * the same model type and the same broadcast as a received message.
     */
    public static void testSmsNotification() {
        ClingCallSmsModel model = new ClingCallSmsModel();
        model.mnType = 4;
        model.mstrNameOrPhoneNo = resolveContactName("13900000000");
        model.mstrText = "SOS";
        AppContext.getInstance().setCallSmsModel(model);

        DebugLog.debugInfo(TAG, "SNS: from(%s): %s", model.mstrNameOrPhoneNo, model.mstrText);

        sendActionBroadcast(ACTION_CLING_SN_MSG_SMS);
    }
}
