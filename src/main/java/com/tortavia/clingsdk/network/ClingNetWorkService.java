package com.tortavia.clingsdk.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.model.ClingFirmwareInfoModel;
import com.tortavia.clingsdk.model.ClingServerAddressModel;
import com.tortavia.clingsdk.model.ContactInfoModel;
import com.tortavia.clingsdk.model.DailyGoalModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.DaysTimenodesForNetworkreq;
import com.tortavia.clingsdk.model.HealthIndexListModel;
import com.tortavia.clingsdk.model.HealthIndexModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.MinuteDataRequestParamModel;
import com.tortavia.clingsdk.model.TimeActivityModel;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.BaseClingService;
import com.tortavia.clingsdk.util.BindClingidMacTable;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DailyGoalTable;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.ImageThumbnailCache;
import com.tortavia.clingsdk.util.LoginInfoDao;
import com.tortavia.clingsdk.util.MinuteDataComparator;
import com.tortavia.clingsdk.util.NetworkUtil;
import com.tortavia.clingsdk.util.PreferenceHelper;
import com.tortavia.clingsdk.util.RsaCipher;
import com.tortavia.clingsdk.util.TimeUtils;
import com.tortavia.clingsdk.json.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients reach the single service instance through LocalBinder. requestQueue is served one head
 * at a time: the head is peeked when it is sent and polled only after its reply has been handled.
 * simpleQueue and fileDownloadQueue are polled before their requests go out.
 */
@SuppressLint("DefaultLocale")
public class ClingNetWorkService extends BaseClingService {

    private static final String TAG = ClingNetWorkService.class.getSimpleName();

    /**
     * Timeouts in milliseconds: 30000 for most calls, 180000 for email login and 60000 for picture
     * upload. requestRunnable picks one of these by URL prefix before every queued POST.
     */
    public static final int NETWORK_TIMEOUT_SHORT = 30 * 1000;
    public static final int NETWORK_TIMEOUT_LOGIN = 180 * 1000;
    public static final int NETWORK_TIMEOUT_LONG = 60 * 1000;

    /**
     * Shared by every GET helper, both side queues and requestRunnable. requestRunnable overwrites
     * both values before each queued POST, so a value from setTimeout lasts only until the next
     * queued request runs.
     */
    private int connectTimeout = NETWORK_TIMEOUT_SHORT;
    private int readTimeout = NETWORK_TIMEOUT_SHORT;

    /**
     * Broadcast when the minute-data chain has nothing left to send; the action string is also
     * reused as the key of an int extra set to 1.
     */
    public static final String ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETHELPER_FINISH_UPLOAD_MINUTEDATA";
    public static final String ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL";
    public static final String ACTION_NETWORK_LOGOUT = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_POST_LOGOUT";
    /**
     * The two UPLOADING actions carry, under KEY_BROADCAST_TIMESTAMP, the second from which the
     * batch now being sent starts, so listeners can follow the progress.
     */
    public static final String ACTION_NETWORK_MINUTEDATA_UPLOADING = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_MINUTEDATA_UPLOADING";
    public static final String ACTION_NETWORK_DAYTOTALDATA_UPLOADING = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DAYTOTALDATA_UPLOADING";
    public static final String ACTION_NETWORK_APK_DOWNLOADED = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_APK_DOWNLOADED";
    public static final String KEY_BROADCAST_TIMESTAMP = "timestamp";

    /**
     * Sent with both extras equal to the cached base URL when one is found at startup. After a
     * fresh lookup it carries the domain and the server ip taken from the lookup reply.
     */
    public static final String ACTION_NETWORK_DOMAIN_IP_NAME = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DOMAIN_IP_NAME";
    public static final String KEY_BROADCAST_DOMAIN_NAME = "domain";
    public static final String KEY_BROADCAST_IP_ADDRESS = "ipaddr";

    //----------private member variables----------//
    private static String deviceId;
    /**
     * Used whenever the telephony id is missing, empty or the literal text null. The same check is
     * repeated before headers, params and signatures are built, because several paths read the
     * static deviceId.
     */
    private static String defaultDeviceId = "unknown";
    /**
     * onCreate builds this from A, the OS release, the version name (0 when absent) and the
     * version code, joined by underscores. For example release 9, name 2.1 and code 35 give
     * A9_2.1_35; when nothing can be built it falls back to Android. The field is static so the
     * static signature methods can include it.
     */
    private static String clientVersion = null;

    /**
     * Values for the type parameter of doDayTotalDataDownload, sent unchanged in the type field.
     */
    public static String mDayTotalType_DAY = "day";
    public static String mDayTotalType_WEEK = "week";
    public static String mDayTotalType_MONTH = "month";
    public static String mDayTotalType_YEAR = "year";

    /**
     * Upper minute timestamp, in seconds, of the minute batch in flight. The data/activity2
     * success branch stores it as the last upload time before asking for the next batch.
     */
    private static long fetchMaxTime = 0l;
    /**
     * Day-total cursor in seconds. doDayTotalDatasUpload advances it before the upload is sent,
     * and the data/chart/set success branch writes it back to preferences multiplied by 1000, so
     * the stored value is in milliseconds.
     */
    private static long lastUploadDaytotal = 0L;
    /**
     * Prefix of every queued request URL and of every reply route in requestRunnable. Paths are
     * appended with no separator, which is why the built-in defaults end in a slash.
     */
    public static String mServerBaseUrl = null;

    /**
     * Cleared when a bubble or day-total download reply holds no usable data. Only the day-total
     * flag is ever set back to true, when its list is non-empty.
     */
    public boolean DailyDetaildatalengthflag;
    public boolean DailyTotaldatelengthflag;

    /**
     * Capacity of each of the three queues. Once 64 requests wait, offer fails and addRequest
     * drops the new request without calling its callback.
     */
    private final int queueCapacity = 64;
    /**
     * Main queue. Its head is the request in flight: startNetworkAccess and requestRunnable only
     * peek it, and it is polled after the reply is handled, so a retry or a token refresh resends
     * the same head.
     */
    private ArrayBlockingQueue<ApiRequest> requestQueue = null;
    /**
     * Header-only POSTs, deduplicated by URL in addSimpleRequest and polled by simpleRunnable
     * before each request is sent.
     */
    private ArrayBlockingQueue<ApiRequest> simpleQueue = null;
    /**
     * Download requests, polled by fileDownloadRunnable before each download.
     */
    private ArrayBlockingQueue<ApiRequest> fileDownloadQueue = null;

    /**
     * These two fields describe the one queued POST being sent. startNetworkAccess and the
     * deprecated start(String, Map) write them; requestRunnable, shouldRetry and
     * handleRequestError read them on worker threads.
     */
    private String requestUrl;
    private String requestBody;

    /**
     * shouldRetry allows a retry while a counter is at most 5, so an upload endpoint gets up to
     * six retries after its first try. Each counter is reset when its upload method builds a new
     * batch.
     */
    private final int maxRetries = 5;
    private int activityRetryCount = 0;
    private int dayTotalRetryCount = 0;

    /**
     * Created in onCreate, so retries are posted to the looper of the thread that ran onCreate.
     * retryRunnable only calls start(), which resends the queue head.
     */
    private Handler handler;
    private Runnable retryRunnable;

    /**
     * Sorts a minute batch so its first and last entries are the earliest and latest minutes.
     */
    private MinuteDataComparator minuteComparator = new MinuteDataComparator();

    /**
     * User-Agent header text. It stays null until Init or setUserAgent runs and is then this
     * prefix plus the given name; for example setUserAgent("X") gives Cling_android/java 1.4/X.
     */
    private final String userAgentPrefix = "Cling_android/java 1.4/";
    private String userAgent = null;

    /**
     * Set by registerApp. In SDK mode appId is sent as a header, a body param and part of the
     * signed string, and appSecret is the HMAC key, so registration has to happen before any
     * request is signed.
     */
    private static String appId = null;
    private static String appSecret = null;

    public static void registerApp(String appId, String appSecret) {
        ClingNetWorkService.appId = appId;
        ClingNetWorkService.appSecret = appSecret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.debugInfo(TAG, TAG + " onBind entered.");
        return binder;
    }

    /**
     * Interface for clients that bind
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Lets in-process clients reach the service object directly through getService().
     */
    public class LocalBinder extends Binder {
        public ClingNetWorkService getService() {
            return ClingNetWorkService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.enableTag(TAG);
        DebugLog.debugInfo(TAG, TAG + " entered");

        try {
            // Reading the telephony id can throw without phone-state permission. The catch leaves
            // deviceId unset so the fallback below applies.
            final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) deviceId = tm.getDeviceId();
        } catch (final Exception ex) {
            // the device id is optional, the default one is used below
        }
        if (null == deviceId || 0 >= deviceId.length() || 0 == deviceId.compareToIgnoreCase("null"))
            deviceId = defaultDeviceId;

        //----------check verified server domain----------//
        if (ClingUtils.sdkMode) {
            // SDK mode silences this tag's debug log and uses a fixed host. No lookup runs, and
            // start() skips the serverChecked wait in this mode.
            DebugLog.disableTag(TAG);
            mServerBaseUrl = "http://sdk.api.example:8062/";
        } else {
            String lastDomain = null;
            PreferenceHelper ph = PreferenceHelper.getInstance();
            lastDomain = ph.getLastUsedServerDomain();
            // A cached domain is used as it is and marks the server as checked, so queued requests
            // can start at once.
            if (!TextUtils.isEmpty(lastDomain)) {
                mServerBaseUrl = lastDomain;
                AppContext.getInstance().serverChecked = true;
                broadcastDomainIp(mServerBaseUrl, mServerBaseUrl);
            } else {
                // Without a cached domain a default base is chosen and checkServerDomain starts
                // the lookup. serverChecked stays false until the lookup thread ends, and start()
                // holds queued requests until then.
                if (ClingUtils.useAries) mServerBaseUrl = "http://aries.api.example:8068/";
                else mServerBaseUrl = "http://tpi.api.example/";
                DebugLog.debugInfo(TAG, "httpget: check server domain");
                checkServerDomain(null);
            }
        }

        // The queues exist only from this point on, so the add methods need onCreate to have run
        // first.
        if (null == requestQueue)
            requestQueue = new ArrayBlockingQueue<ApiRequest>(queueCapacity);
        if (null == simpleQueue)
            simpleQueue = new ArrayBlockingQueue<ApiRequest>(queueCapacity);
        if (null == fileDownloadQueue)
            fileDownloadQueue = new ArrayBlockingQueue<ApiRequest>(queueCapacity);

        // get app version from package
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (null != info) {
                clientVersion = "A" + android.os.Build.VERSION.RELEASE
                        + "_" + (null == info.versionName ? "0" : info.versionName)
                        + "_" + info.versionCode;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (null == clientVersion || 0 >= clientVersion.length())
            clientVersion = "Android";

        //----------initialize resend mechanism----------//
        handler = new Handler();
        // Posted by shouldRetry with a delay; calling start() resends the request that is still at
        // the queue head.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                start();
            }
        };

        DebugLog.debugInfo(TAG, "Service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.debugInfo(TAG, "Service onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.debugInfo(TAG, "Service onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Sets the default user agent name and returns true in every case.
     */
    public boolean Init() {
        setUserAgent("ClingAndroidApp");
        return true;
    }

    /**
     * Affects GETs, simple posts and downloads. Queued POSTs get their timeouts from
     * requestRunnable instead.
     */
    public void setTimeout(int connTimeout, int readTimeout) {
        this.connectTimeout = connTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * fetchMaxTime is static, so the value is shared across instances and is overwritten by the
     * next doMinuteDatasUpload batch.
     */
    public void setFetchMaxTime(long fetchTime) {
        fetchMaxTime = fetchTime;
    }

    public long getFetchMaxTime() {
        return fetchMaxTime;
    }

    /**
     * A null name gives the prefix followed by unknown.
     */
    public void setUserAgent(String userAgent) {
        if (null == userAgent)
            this.userAgent = userAgentPrefix + "unknown";
        else
            this.userAgent = userAgentPrefix + userAgent;
    }

    private void broadcastTimestamp(long ts, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(KEY_BROADCAST_TIMESTAMP, ts);
        sendBroadcast(intent);
    }

    private void broadcastDomainIp(String domainName, String ipAddress) {
        Intent intent = new Intent(ACTION_NETWORK_DOMAIN_IP_NAME);
        intent.putExtra(KEY_BROADCAST_DOMAIN_NAME, domainName);
        intent.putExtra(KEY_BROADCAST_IP_ADDRESS, ipAddress);
        sendBroadcast(intent);
    }

    /**
     * Static guard so that only one lookup chain runs at a time. It is set before the external ip
     * request and cleared by the updateServerAddress thread when that thread ends.
     */
    private static boolean checkingServerDomain = false;

    /**
     * Returns false only when it has just started a lookup. It returns true when offline, in SDK
     * mode, while another lookup runs, or when the server is already checked and a base URL
     * exists. cb is handed on to updateServerAddress, which only ever calls its onFailure.
     */
    public boolean checkServerDomain(final ResponseCallback cb) {

        DebugLog.debugInfo(TAG, "HttpGet: checkServerDomain entered");
        // When offline it returns without setting serverChecked. If no cached domain was found,
        // queued requests then stay held until a later call succeeds.
        if (!NetworkUtil.isNetworkAvailable(ClingUtils.getAppContext())) {
            return true;
        }

        if (!ClingUtils.sdkMode && !checkingServerDomain) {
            if (!AppContext.getInstance().serverChecked ||
                    TextUtils.isEmpty(mServerBaseUrl)) {
                DebugLog.debugInfo(TAG, "HttpGet: sever domain is empty");
                checkingServerDomain = true;

                // requestExternalIp reports through onErrorMessage in every case: with the
                // response text, with null on a non-200 reply, or with the text failed on an IO
                // error. onFailure leads to the same next step, but with no ip.
                requestExternalIp(new ResponseCallback() {

                    @Override
                    public boolean onSuccess(ApiRequest req, HashMap<String, Object> result) { return false; }

                    @Override
                    public void onFailure(ApiRequest req, Object result) {
                        updateServerAddress(null, !ClingUtils.useAries, cb);
                    }

                    @Override
                    public void onNotify(ApiRequest req, Object data) { }

                    @Override
                    public boolean onHttpResponse(ApiRequest req, HttpResponse response) { return false; }

                    @Override
                    public void onErrorMessage(ApiRequest aperr, String msg) {
                        DebugLog.debugInfo(TAG, "httpGet: external ip: " + msg);
                        // Line breaks are removed so the text can be placed in the lookup query
                        // string.
                        String pattern = "\n";
                        if (msg != null) msg = msg.replace(pattern, "");
                        // The version flag is 1 unless the aries host is in use.
                        updateServerAddress(msg, !ClingUtils.useAries, cb);
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * Runs WebHttpGet on its own thread against a public address-echo service. The plain
     * WebHttpGet is used, so no Cling headers go to this outside host.
     */
    private void requestExternalIp(final ResponseCallback cb) {

        DebugLog.debugInfo(TAG, "HttpGet: requestExternalIpAddress entered");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = WebHttpGet("http://ipv4.icanhazip.com");
                    if (cb != null) cb.onErrorMessage(null, result);
                } catch (IOException e) {
                    if (cb != null) cb.onErrorMessage(null, "failed");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Looks up the server to use, on a maximum-priority thread. It sends the ip and the version
     * flag, and on status 200 stores the server ip (or the domain when no ip is given) as the last
     * used base, broadcasts both values and reloads mServerBaseUrl. For a null ip with
     * firstvertion true, the query ends in ip=::1&ver=1. Afterwards it marks the server checked,
     * clears the guard and calls start() to release held requests.
     */
    private void updateServerAddress(String externalIp, boolean firstvertion, final ResponseCallback cb) {

        DebugLog.debugInfo(TAG, "HttpGet: updateServerAddress entered");
        String ip = "::1";
        if (!TextUtils.isEmpty(externalIp)) ip = externalIp;
        final int ver = firstvertion ? 1 : 0;
        final String requestAddress = "http://203.0.113.10/plus/iplocation?ip=" + ip + "&" + "ver=" + ver;

        DebugLog.debugInfo(TAG, "HttpGet: request(%s)", requestAddress);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isok = false;
                    // Picks an https or plain GET from the scheme of the lookup address; both
                    // attach the signed Cling headers.
                    String result = httpGetByScheme(requestAddress);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject r = new JSONObject(result);
                        HashMap<String, Object> resultMap = new HashMap<String, Object>();
                        JsonUtils.fillMapFromJson(r, resultMap, null);
                        DebugLog.debugInfo(TAG, "HttpGet: request got result map: %s", resultMap);
                        if (resultMap != null && ClingUtils.getInteger(resultMap, "status").intValue() == 200) {
                            Map<String, Object> data = ClingUtils.getMap(resultMap, "data");
                            ClingServerAddressModel sam = new ClingServerAddressModel(data);
                            if (sam != null && sam.cssm != null) {
                                PreferenceHelper ph = PreferenceHelper.getInstance();
                                // The server ip is preferred over the domain, and only a non-empty
                                // value is stored.
                                if (!TextUtils.isEmpty(sam.cssm.strServerIp)) {
                                    ph.setLastUsedServerDomain(sam.cssm.strServerIp);
                                    isok = true;
                                } else if (!TextUtils.isEmpty(sam.cssm.strDomain)) {
                                    ph.setLastUsedServerDomain(sam.cssm.strDomain);
                                    isok = true;
                                }
                                if (isok) {
                                    broadcastDomainIp(sam.cssm.strDomain, sam.cssm.strServerIp);
                                    // Read back from preferences so that the in-memory base and
                                    // the stored one agree.
                                    mServerBaseUrl = ph.getLastUsedServerDomain();
                                    DebugLog.debugInfo(TAG, "HttpGet: request(%s) got server domain: %s", requestAddress, mServerBaseUrl);
                                }
                            }
                        }
                    }

                    // A reply that yields no usable address ends in onFailure, which is the only
                    // notice the caller of checkServerDomain gets.
                    if (!isok && cb != null) cb.onFailure(null, null);
                } catch (JSONException e) {
                    if (cb != null) cb.onFailure(null, null);
                    e.printStackTrace();
                } catch (IOException e) {
                    if (cb != null) cb.onFailure(null, null);
                    e.printStackTrace();
                }
                // Reached after success and after the caught errors alike. Held requests are
                // therefore released even when the lookup fails and the default base stays in use.
                AppContext.getInstance().serverChecked = true;
                DebugLog.debugInfo(TAG, "HttpGet: finished for request(%s)", requestAddress);
                checkingServerDomain = false;
                start();
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Plain GET with no Cling headers. It returns null on any status other than 200, and the body
     * is turned into text with the platform default charset.
     */
    public String WebHttpGet(String url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url).openConnection());
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");

        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setReadTimeout(readTimeout);

        int err = urlConnection.getResponseCode();

        if (err != 200) {
            DebugLog.warn(TAG, "HttpGet: request(%s) response code is %d", url, err);
            urlConnection.disconnect();
            return null;
        }
        InputStream input = urlConnection.getInputStream();
        byte[] resultBytes = new FileDownloader().readBufferedWithProgress(input);
        urlConnection.disconnect();

        if (resultBytes != null) {
            String result = new String(resultBytes);
            DebugLog.debugInfo(TAG, "web HttpGet: request(%s) got result: %s", url, result);
            return result;
        }
        return null;
    }

    private String httpGetByScheme(String url) throws IOException {
        String result = null;
        if (!TextUtils.isEmpty(url)) {
            if (url.toLowerCase().startsWith("https://"))
                result = httpsGet(url);
            else result = ClingHttpGet(url);
        }
        return result;
    }

    /**
     * Same steps as ClingHttpGet, but over an HttpsURLConnection: signed headers from
     * applyHeaders, the current timeouts, and null on a non-200 status.
     */
    private String httpsGet(String url) throws IOException {
        DebugLog.debugInfo(TAG, "cling Https Get: ClingHttpsGet entered(%s)", url);

        HttpsURLConnection urlConnection = (HttpsURLConnection) (new URL(url).openConnection());
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        applyHeaders(urlConnection);

        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setReadTimeout(readTimeout);

        int err = urlConnection.getResponseCode();

        if (err != 200) {
            DebugLog.warn(TAG, "HttpsGet: request(%s) response code is %d", url, err);
            urlConnection.disconnect();
            return null;
        }
        InputStream input = urlConnection.getInputStream();
        byte[] resultBytes = new FileDownloader().readBufferedWithProgress(input);
        urlConnection.disconnect();

        if (resultBytes != null) {
            String result = new String(resultBytes);
            DebugLog.debugInfo(TAG, "cling Https Get: request(%s) got result: %s", url, result);
            return result;
        }
        return null;
    }

    /**
     * GET with the signed Cling headers from applyHeaders. It returns the body text on 200, and
     * null on any other status or an empty read.
     */
    public String ClingHttpGet(String url_address) throws IOException {
        DebugLog.debugInfo(TAG, "cling HttpGet: ClingHttpGet entered(%s)", url_address);

        HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url_address).openConnection());
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        applyHeaders(urlConnection);

        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setReadTimeout(readTimeout);

        int err = urlConnection.getResponseCode();

        if (err != 200) {
            DebugLog.warn(TAG, "HttpGet: request(%s) response code is %d", url_address, err);
            urlConnection.disconnect();
            return null;
        }
        InputStream input = urlConnection.getInputStream();
        byte[] resultBytes = new FileDownloader().readBufferedWithProgress(input);
        urlConnection.disconnect();

        if (resultBytes != null) {
            String result = new String(resultBytes);
            DebugLog.debugInfo(TAG, "cling HttpGet: request(%s) got result: %s", url_address, result);
            return result;
        }
        return null;
    }

    /**
     * Wraps one model in a list for the list upload; a null model sends nothing.
     */
    public void uploadAlarmConnectionStatus(ClingBleAlarmConnectionModel model, ResponseCallback callback) {


        if (model != null) {
            ArrayList<ClingBleAlarmConnectionModel> models = new ArrayList<ClingBleAlarmConnectionModel>();
            models.add(model);
            uploadAlarmConnectionStatusList(models, callback);
        }
    }

    /**
     * Sends nothing unless the list is non-empty and a user id above 0 is known. tz is taken from
     * the last model in the list.
     */
    public void uploadAlarmConnectionStatusList(ArrayList<ClingBleAlarmConnectionModel> modellist, ResponseCallback callback) {


        if (modellist != null && modellist.size() > 0) {
            final int userId = AppContext.getInstance().getProfileUserId();

            if (userId > 0) {
                ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                ArrayList<Long> timestamps = new ArrayList<Long>();
                long tz = 0;
                for (ClingBleAlarmConnectionModel m : modellist) {
                    list.add(m.toUploadMap());
                    timestamps.add(m.mlTimeStamp);
                    tz = m.mlTimezone;
                }
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("userid", userId);
                paramMap.put("tz", tz);
                paramMap.put("data", list);
                ApiRequest request = new ApiRequest("uploadAlarmConnectionStatus", paramMap, callback);
                // The timestamps ride on the request tag. When trink/report succeeds,
                // requestRunnable reads them back and marks those rows uploaded in the database.
                request.tag = ClingUtils.holdValue(timestamps);
                
                try {
                    addRequest(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One step of a loop that drives itself. It enqueues up to 800 minutes after the stored last
     * upload time, and when data/activity2 succeeds, requestRunnable saves fetchMaxTime and calls
     * this method again. When nothing is left it starts the day-total chain and broadcasts that
     * the minute upload is finished. The request has no callback, so progress is visible only
     * through the broadcasts.
     */
    public void doMinuteDatasUpload() {

        PreferenceHelper ph = PreferenceHelper.getInstance();
        long lastUploadTime = ph.getLastUploadTime();

        ClingDatabase db = ClingDatabase.getInstance();

        long currentMinutes = TimeUtils.nowMillis() / 1000;
        // Rounds down to a whole minute; for example 1700000059 becomes 1700000040.
        currentMinutes = currentMinutes / 60 * 60;  //Normalize to minute

        lastUploadTime = ClingUtils.normalizeTimestamp(lastUploadTime);
        long lastMinuteTimestamp = db.getLastMinuteTimestamp();

        // The upload is done when the cursor has reached the current minute or the newest stored
        // minute.
        if (lastUploadTime >= currentMinutes || lastUploadTime >= lastMinuteTimestamp) {

            /* nothing left to upload */
            DebugLog.debugInfo(TAG, "minute data: finish uploading. update lastUploadTime To %d", currentMinutes);

            doDayTotalDatasUpload();
            Intent mIntent = new Intent(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA);
            mIntent.putExtra(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA, 1);
            sendBroadcast(mIntent);
            return;
        }

        DebugLog.debugInfo(TAG, String.format("minute data: lastUploadTime=%d(%s)", lastUploadTime, TimeUtils.formatDateTime(lastUploadTime)));
        // At most 800 rows are read from the cursor on. The chain repeats until a read comes back
        // empty or the cursor catches up.
        ArrayList<MinuteData> arrMin = db.getMinuteDataFrom(lastUploadTime, 800);
        broadcastTimestamp(lastUploadTime, ACTION_NETWORK_MINUTEDATA_UPLOADING);

        if (arrMin.size() > 0) {
            Collections.sort(arrMin, minuteComparator);

            MinuteData lastMin = arrMin.get(arrMin.size() - 1);
            MinuteData firstMin = arrMin.get(0);
            DebugLog.debugInfo(TAG, "minute data: upload %d entries, minute data from %d(%s) to %d(%s)",
                    arrMin.size(), firstMin.minuteTimeStamp, TimeUtils.formatDateTime(firstMin.minuteTimeStamp), lastMin.minuteTimeStamp, TimeUtils.formatDateTime(lastMin.minuteTimeStamp));

            // fetchMaxTime is the last minute of the sorted batch when that minute lies in the
            // past and after the floor. Otherwise it is estimated as one minute per row from the
            // cursor; for example cursor 1700000040 with 800 rows gives 1700048040.
            if (lastMin.minuteTimeStamp < (TimeUtils.nowMillis() / 1000) &&
                    lastMin.minuteTimeStamp > (1388505600)) { //2014-1-1 00:00:00 (UTC+8)

                fetchMaxTime = lastMin.minuteTimeStamp;
            } else {
                fetchMaxTime = lastUploadTime + arrMin.size() * 60;
            }

            DebugLog.debugInfo(TAG, "minute data: fetchMaxTime %d(%s)", fetchMaxTime, TimeUtils.formatDateTime(fetchMaxTime));

            ArrayList<Map<String, Object>> minutes = new ArrayList<Map<String, Object>>();
            for (int index = 0; index < arrMin.size(); index++) {
                Map<String, Object> minute = arrMin.get(index).castMinuteDataToMap();
                minutes.add(minute);
            }

            /* put into upload dictionary */
            Map<String, Object> healthData = new HashMap<String, Object>();
            // The server receives the send time as a decimal string in seconds.
            healthData.put("currenttime", (new BigDecimal(TimeUtils.nowMillis() / 1000)).toString());
            healthData.put("dataversion", "v2.0");
            healthData.put("activityminutedata", minutes);
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("timedata", healthData);

            // A new batch starts with a fresh retry budget for data/activity2.
            activityRetryCount = 0;
            ApiRequest request = new ApiRequest("uploadMinuterData", paramMap, null);
            
            try {
                addRequest(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            doDayTotalDatasUpload();
            Intent mIntent = new Intent(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA);
            mIntent.putExtra(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA, 1);
            sendBroadcast(mIntent);
        }
    }

    /**
     * Rounds the target to the start of its day and asks for that single day, with the same value
     * as begin and end.
     */
    public void doDayTotalDataDownload(long targetTimeStamp, String type, ResponseCallback callback) {

        targetTimeStamp = TimeUtils.getDayBeginTime(targetTimeStamp);
        doDayTotalDataDownload(targetTimeStamp, targetTimeStamp, type, callback);
    }

    /**
     * Reads the member id from the current profile, so a profile must be set. All params are sent
     * as strings, and the reply is saved by the data/chart/get branch of requestRunnable.
     */
    public void doDayTotalDataDownload(long startTime, long endTime, String type, ResponseCallback callback) {


        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("userid", String.valueOf(AppContext.getInstance().getProfile().mMemberId));
        paramMap.put("beginTime", String.valueOf(startTime));
        paramMap.put("endTime", String.valueOf(endTime));
        paramMap.put("type", type);
        ApiRequest request = new ApiRequest("downloadDayTotal", paramMap, callback);
        try {
            DebugLog.debugInfo(TAG, "doDayTotalDataDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one day of totals per call and walks forward day by day: data/chart/set success
     * stores lastUploadDaytotal in milliseconds and calls this method again. The cursor is read
     * from preferences in milliseconds and turned into seconds first.
     */
    public void doDayTotalDatasUpload() {

        lastUploadDaytotal = PreferenceHelper.getInstance().getLastUploadDayTotalTime();
        lastUploadDaytotal = lastUploadDaytotal / 1000;
        lastUploadDaytotal = ClingUtils.normalizeTimestamp(lastUploadDaytotal);

        ClingDatabase cdb = ClingDatabase.getInstance();

        long minMinuteTimestamp = cdb.getFirstMinuteTimestamp();
        long maxMinuteTimestamp = cdb.getLastMinuteTimestamp();
        long dataTimeStamp = TimeUtils.nowSeconds();

        DebugLog.debugInfo(TAG, String.format("doDayTotalDatasUpload: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d), currentMillis=%s(%d)",
                TimeUtils.formatDateTime(lastUploadDaytotal), lastUploadDaytotal,
                TimeUtils.formatDateTime(minMinuteTimestamp), minMinuteTimestamp,
                TimeUtils.formatDateTime(maxMinuteTimestamp), maxMinuteTimestamp,
                TimeUtils.formatDateTime(dataTimeStamp), dataTimeStamp));

        // Nothing is uploaded while the earliest stored minute is not after the floor timestamp
        // used throughout this class.
        if (minMinuteTimestamp <= (1388505600)) {
            return;
        }

        // A cursor at or before the earliest minute restarts from that minute.
        if (lastUploadDaytotal <= minMinuteTimestamp) {
            DebugLog.debugInfo(TAG, String.format("doDayTotalDatasUpload: >: lastUploadDaytotal is missing. lastUploadDaytotal=%s(%d), minTime=%s(%d)",
                    TimeUtils.formatDateTime(lastUploadDaytotal), lastUploadDaytotal,
                    TimeUtils.formatDateTime(minMinuteTimestamp), minMinuteTimestamp));
            lastUploadDaytotal = minMinuteTimestamp;
        } else if (lastUploadDaytotal >= dataTimeStamp + 518400) {
            DebugLog.debugInfo(TAG, String.format("doDayTotalDatasUpload: >: lastUploadDaytotal overflow." +
                    "lastUploadDaytotal=%s(%d), currentMillis=%s(%d)",
                    TimeUtils.formatDateTime(lastUploadDaytotal), lastUploadDaytotal,
                    TimeUtils.formatDateTime(dataTimeStamp), dataTimeStamp));

            lastUploadDaytotal = maxMinuteTimestamp - 518400;
            PreferenceHelper.getInstance().setLastUploadDayTotalTime(TimeUtils.getDayBeginTime(dataTimeStamp) * 1000);
            return;
        } else if (TimeUtils.getDayBeginTime(lastUploadDaytotal) > TimeUtils.getDayBeginTime(maxMinuteTimestamp)) {
            DebugLog.debugInfo(TAG, String.format("doDayTotalDatasUpload: >: maxTime in database is less than last update time." +
                    "lastUploadDaytotal=%s(%d), maxTime=%s(%d)",
                    TimeUtils.formatDateTime(lastUploadDaytotal), lastUploadDaytotal,
                    TimeUtils.formatDateTime(maxMinuteTimestamp), maxMinuteTimestamp));
            return;
        } else if (lastUploadDaytotal > maxMinuteTimestamp) {
            sendBroadcast(new Intent(ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL));

            DebugLog.debugInfo(TAG, String.format("doDayTotalDatasUpload: >: all data updated. lastUploadDaytotal=%s(%d), maxTime=%s(%d)",
                    TimeUtils.formatDateTime(lastUploadDaytotal), lastUploadDaytotal,
                    TimeUtils.formatDateTime(maxMinuteTimestamp), maxMinuteTimestamp));
            return;
        }

        // Totals are taken for the cursor's day before the cursor moves on.
        final DayTotalDataModel dtdm = ClingUtils.getDayTotal(lastUploadDaytotal);

        broadcastTimestamp(lastUploadDaytotal, ACTION_NETWORK_DAYTOTALDATA_UPLOADING);
        // Moves the cursor to the next day to send. On the same day as the newest minute it goes
        // one minute past that minute; for example newest 1700000040 gives 1700000100, so the next
        // call ends the chain. Less than a day before the newest minute, it jumps to the newest
        // minute so the next call lands on that day. Otherwise it moves one day ahead.
        if (TimeUtils.getDayBeginTime(lastUploadDaytotal) == TimeUtils.getDayBeginTime(maxMinuteTimestamp)) {
            // update to next minute on another day
            DebugLog.debugInfo(TAG, String.format("doDayTotalDatasUpload: =: lastUploadDaytotal equals maxTime day begin time."));
            lastUploadDaytotal = maxMinuteTimestamp + 60;
        } else {
            if (lastUploadDaytotal + 24 * 60 * 60  > maxMinuteTimestamp) {
                DebugLog.debugInfo(TAG, String.format("doDayTotalDatasUpload: >: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d)",
                        TimeUtils.formatDateTime(lastUploadDaytotal), lastUploadDaytotal,
                        TimeUtils.formatDateTime(minMinuteTimestamp), minMinuteTimestamp,
                        TimeUtils.formatDateTime(maxMinuteTimestamp), maxMinuteTimestamp));

                lastUploadDaytotal = maxMinuteTimestamp;
            }
            else {
                DebugLog.debugInfo(TAG, String.format("doDayTotalDatasUpload: <=: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d)",
                        TimeUtils.formatDateTime(lastUploadDaytotal), lastUploadDaytotal,
                        TimeUtils.formatDateTime(minMinuteTimestamp), minMinuteTimestamp,
                        TimeUtils.formatDateTime(maxMinuteTimestamp), maxMinuteTimestamp));

                lastUploadDaytotal += 24 * 60 * 60;
            }
        }
        DebugLog.debugInfo(TAG, String.format("doDayTotalDatasUpload: updated: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d)",
                TimeUtils.formatDateTime(lastUploadDaytotal), lastUploadDaytotal,
                TimeUtils.formatDateTime(minMinuteTimestamp), minMinuteTimestamp,
                TimeUtils.formatDateTime(maxMinuteTimestamp), maxMinuteTimestamp));
        // Each new day gets a fresh retry budget for data/chart/set.
        dayTotalRetryCount = 0;

        Map<String, Object> map = dtdm.castToMap();

        // When the model gives no map, nothing is sent and the stored cursor is unchanged, so the
        // next call recomputes from preferences.
        if (map != null) {
            DebugLog.debugInfo(TAG, "doDayTotalDatasUpload: daytotal upload: %s", map.toString());

            ApiRequest request = new ApiRequest("uploadDayTotal", map, null);
            
            try {
                addRequest(request);
                // The social post is queued only after the upload itself was queued.
                saveDayTotalComment(dtdm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the day's totals as a social comment. This happens only for a day after the floor and
     * before today, and only when the profile's privacy setting allows auto posting. The content
     * is the formatted month and day followed by Statistics.
     */
    private void saveDayTotalComment(DayTotalDataModel dtdm) {


        if (dtdm != null &&
                dtdm.mDayBeginTime > (1388505600) &&
                dtdm.mDayBeginTime < TimeUtils.getTodayBeginTime()) {

            UserProfileModel model = AppContext.getInstance().getProfile();
            if (model != null && model.mTagPrivacy.mAutoposthealthtotal != 0) {
                try {
                    Map<String, Object> paramMap = new HashMap<String, Object>();
                    paramMap.put("replytoid", -1);
                    paramMap.put("type", 1);
                    paramMap.put("content", String.format(Locale.US, "%s Statistics", TimeUtils.formatMonthDay(dtdm.mDayBeginTime, "-")));
                    paramMap.put("time", TimeUtils.nowSeconds());
                    paramMap.put("userid", model.mMemberId);
                    paramMap.put("replycommentid", 0);
                    paramMap.put("replyuserid", 0);
                    paramMap.put("security", 0);
                    paramMap.put("todayTotal", dtdm.castToDtdmMap());
                    ApiRequest request = new ApiRequest("sendComment", paramMap, null);
                    addRequest(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads all stored activities from the stored sport cursor up to now. The cursor is clamped
     * to at most seven days before today and rounded to its day start, so a cursor from a month
     * ago becomes the start of the day seven days before today. Only the data/addbubble reply
     * moves the stored cursor; no reply branch handles this endpoint's path.
     */
    public void doSportsDatasUpload() {

        long startTime = PreferenceHelper.getInstance().getLastUploadSportTime();
        startTime = ClingUtils.normalizeTimestamp(startTime);

        long weekAgo = TimeUtils.getTodayBeginTime() - 7 * 24 * 3600;
        if (startTime < weekAgo) startTime = weekAgo;
        long start = TimeUtils.getDayBeginTime(startTime);
        long end = TimeUtils.nowMillis() / 1000;

        DebugLog.debugInfo(TAG, "doSportsDatasUpload() entered, lastUploadTime=%s",
                TimeUtils.formatDateTime(startTime));

        Set<TimeActivityModel> activities = ClingDatabase.getInstance().getActivities(start, end);
        // A null set from the database means there are no activities, and nothing is sent.
        if (activities == null) {
            DebugLog.debugInfo(TAG, "doSportsDatasUpload() no timeline bubble");
            return;
        }

        ArrayList<Map<String, Object>> arrMap = new ArrayList<>();
        for (TimeActivityModel tam : activities) {
            if (null == tam) {
                continue;
            }

            arrMap.add(tam.translateToUploadMap());
        }

        if (arrMap.size() <= 0) {
            DebugLog.debugInfo(TAG, String.format("doSportsDatasUpload() arrMap is 0, startTime=%d, endTime=%d", start, end));
            return;
        } else {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("sports", arrMap);

            ApiRequest request = new ApiRequest("uploadSportsData", paramMap, null);
            
            try {
                addRequest(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same window as doSportsDatasUpload, split into day ranges. Each day with activities
     * becomes one map, and all of them are sent together under datas. getDaysSince(start) sets the
     * number of extra days, and the day whose start equals today's start ends at now instead of a
     * full day later.
     */
    public void doSportsDatasBubbleUpload() {

        long startTime = PreferenceHelper.getInstance().getLastUploadSportTime();
        startTime = ClingUtils.normalizeTimestamp(startTime);

        long weekAgo = TimeUtils.getTodayBeginTime() - 7 * 24 * 3600;
        if (startTime < weekAgo) startTime = weekAgo;
        long start = TimeUtils.getDayBeginTime(startTime);
        long end = TimeUtils.nowMillis() / 1000;

        long startDayTime = 0;
        long endDayTime = 0;

        ArrayList<Map<String, Object>> dayMaps = null;
        int totalDays = TimeUtils.getDaysSince(start);
        for (int i = 0; i <= totalDays; i++) {
            // i * 24 * 3600 is computed as an int and widened when added to start; for example i =
            // 3 gives 259200.
            startDayTime = start + i * 24 * 3600;
            if (startDayTime == TimeUtils.getDayBeginTime(end)) {
                endDayTime = end;
            } else {
                endDayTime = startDayTime + 24 * 3600;
            }
            DebugLog.debugInfo(TAG, String.format("doSportsDatasDayBubble(), i=%d, startDayTime=%d, endDayTime=%d", i, startDayTime, endDayTime));

            Map<String, Object> dayMap = buildBubbleMap(startDayTime, endDayTime);
            if (null != dayMap) {
                DebugLog.debugInfo(TAG, "doSportsDatasBubbleUpload() mapUpload=%s", dayMap.toString());
                if (null == dayMaps) {
                    dayMaps = new ArrayList<>();
                }
                dayMaps.add(dayMap);
            }
        }

        if (null != dayMaps) {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("datas", dayMaps);

            ApiRequest request = new ApiRequest("uploadSportsBubbleData", paramMap, null);
            
            try {
                addRequest(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the day has no non-null activity. Otherwise it returns the bubble list
     * with the fixed ranges 120, 300 and 600 and the day start as time.
     */
    private Map<String, Object> buildBubbleMap(long startDayTime, long endDayTime) {
        Set<TimeActivityModel> activities = ClingDatabase.getInstance().getActivities(startDayTime, endDayTime);
        if (activities == null) {
            DebugLog.debugInfo(TAG, "doSportsDatasDayBubble() no timeline bubble");
            return null;
        }

        ArrayList<Map<String, Object>> arrMap = new ArrayList<>();
        for (TimeActivityModel tam : activities) {
            if (null == tam) {
                continue;
            }

            arrMap.add(tam.translateToUploadMap());
        }

        Map<String, Object> mapUnitUpload = null;
        if (arrMap.size() <= 0) {
            DebugLog.debugInfo(TAG, String.format("doSportsDatasDayBubble() arrMap is 0, startDayTime=%d, endDayTime=%d", startDayTime, endDayTime));
        } else {
            final int bubbleRange = 120;
            final int activityRange = 300;
            final int sleepRange = 600;
            long devstartDayTime = TimeUtils.getDayBeginTime(startDayTime);
            mapUnitUpload = new HashMap<String, Object>();
            mapUnitUpload.put("bubbles", arrMap);
            mapUnitUpload.put("range", bubbleRange);
            mapUnitUpload.put("sleeprange", sleepRange);
            mapUnitUpload.put("activityrange", activityRange);
            mapUnitUpload.put("time", devstartDayTime);
        }
        return mapUnitUpload;
    }

    /**
     * Times are formatted with Locale.US so the digits stay ASCII. The reply is saved to the
     * activity table by the data/getbubble branch.
     */
    public void doSportsDatasBubbleDownload(long startTime, long endTime, ResponseCallback callback) {

        Map<String, Object> paramMap = new HashMap<String, Object>();

        paramMap.put("userid", String.valueOf(AppContext.getInstance().getProfile().mMemberId));
        paramMap.put("starttime", String.format(Locale.US, "%d", startTime));
        paramMap.put("endtime", String.format(Locale.US, "%d", endTime));
        DebugLog.debugInfo(TAG,  "doSportsDatasBubbleDownload mapDownload is " + paramMap.toString());

        ApiRequest request = new ApiRequest("getSportsBubbleData", paramMap, callback);

        try {
            DebugLog.debugInfo(TAG, "doSportsDatasBubbleDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the range into consecutive one-day nodes. The do-while always makes at least one
     * node, even when endTime is not after startTime, and the last node can run past endTime:
     * start S with end S+100000 gives the nodes S to S+86400 and S+86400 to S+172800.
     */
    public void doSportsDatasDownload(long startTime, long endTime, ResponseCallback callback) {

        ArrayList<Map<String, Object>> arr = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        UserProfileModel upm = AppContext.getInstance().getProfile();
        long remaining = endTime - startTime;
        do{
            DebugLog.debugInfo(TAG, "long begintime is "+ startTime);
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("starttime", String.format(Locale.US, "%d", startTime));
            paramMap.put("endtime", String.format(Locale.US, "%d", startTime+86400));
            
            arr.add(paramMap);
            startTime += 86400;
            remaining -= 86400;
        }while(remaining>0);
        
        map.put("userid", String.valueOf(upm.mMemberId));
        map.put("type", String.valueOf(0));

        map.put("timenodes", arr);

        DebugLog.debugInfo(TAG,  "doSportsDatasDownload mapDownload is " + map.toString());

        ApiRequest request = new ApiRequest("getSportsData", map, callback);
        
        try {
            DebugLog.debugInfo(TAG, "doSportsDatasDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the nodes prepared by the model unchanged, together with the current profile's member
     * id.
     */
    public void doSportsDatasDownload(DaysTimenodesForNetworkreq model, ResponseCallback callback) {
        List arr = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        UserProfileModel upm = AppContext.getInstance().getProfile();
        arr = model.gettimenodes();
        map.put("userid", String.valueOf(upm.mMemberId));
        map.put("type", String.valueOf(0));
        map.put("timenodes", arr);

        DebugLog.debugInfo(TAG,  "doSportsDatasDownload mapDownload is " + map.toString());

        ApiRequest request = new ApiRequest("getSportsData", map, callback);
        try {
            DebugLog.debugInfo(TAG, "doSportsDatasDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Page size and index go as strings. The reply branch only logs the data, so the result
     * reaches the caller only through the callback.
     */
    public void doHealthFiveDataDownload(int pagesize, int pageindex, ResponseCallback callback) {


        Map<String, Object> paramMap = new HashMap<String, Object>();


        paramMap.put("pagesize", String.valueOf(pagesize));
        paramMap.put("pageindex", String.valueOf(pageindex));
        ApiRequest request = new ApiRequest("getHealthFive", paramMap, callback);

        try {
            DebugLog.debugInfo(TAG, "doHealthFiveDataDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * send logout notification
     */
    public void postLogoutBroadcast() {
        // Login state is cleared before the broadcast so that receivers already see the user as
        // logged out.
        PreferenceHelper pref = PreferenceHelper.getInstance();
        pref.setLoginFlag(false);
        pref.markLoggedOut();

        sendBroadcast(new Intent(ACTION_NETWORK_LOGOUT));
    }

    /**
     * Sends nothing without stored contacts, or without at least one enabled contact that yields a
     * map.
     */
    public void sendSosMsg(String msg, String address, ResponseCallback cb) {


        PreferenceHelper pref = PreferenceHelper.getInstance();
        ClingDatabase cdb = ClingDatabase.getInstance();

        ArrayList<ContactInfoModel> arrContacts = cdb.getContacts();
        if (null == arrContacts || 0 >= arrContacts.size())
            return;

        Map<String, Object> paramMap = new HashMap<String, Object>();
        // userid is the current profile's member id, so a profile must be set.
        paramMap.put("userid", AppContext.getInstance().getProfile().mMemberId);
        paramMap.put("name", msg);
        float lng = pref.getLastUserLongitude();
        float lat = pref.getLastUserLatitude();
        String addressText = pref.getLastAddress();

        // A cached address longer than 3 characters is reused. Otherwise one is looked up from the
        // stored position and cached when found.
        if (null == addressText || 3 >= addressText.length()) {
            addressText = ClingUtils.getAddressText(lat, lng);
            if (null != addressText) pref.setLastAddress(addressText);
        }

        if (null != addressText)
            paramMap.put("address", addressText);

        // Coordinates above 180 (longitude) and 90 (latitude) are treated as absent and left out.
        if (180 >= lng) paramMap.put("lng", lng);
        if (90 >= lat) paramMap.put("lat", lat);

        ArrayList<Map<String, Object>> list = null;
        for (ContactInfoModel cim : arrContacts) {
            if (cim.mbEnabled) {
                Map<String, Object> contact = null;
                contact = cim.toUploadMap();
                if (null != contact) {
                    if (null == list) list = new ArrayList<Map<String, Object>>();
                    if (null != list) list.add(contact);
                }
            }
        }

        if (null != list) {
            paramMap.put("contact", list);

            ApiRequest request = new ApiRequest("sendEmergencySosMsg", paramMap, cb);
            try {
                addRequest(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops every queued request, including the one in flight, without calling any callback.
     */
    public void clearRequest() {
        if (null != requestQueue) requestQueue.clear();
    }

    /**
     * Synchronized on the service, like start(). A full queue drops the request. A send starts
     * when the new request is the only one queued, or when no send is marked in progress.
     */
    public synchronized void addRequest(ApiRequest request) {
        DebugLog.debugInfo(TAG, "addRequest() entered, request:%s, queue size=%d", request.action,
                null == requestQueue ? 0 : requestQueue.size());
        if (requestQueue.offer(request)) {
            DebugLog.debugInfo(TAG, "requestQueue offer request entered, size=" + requestQueue.size());
            if (1 == requestQueue.size() || !requestInProgress) {
                start();
            }
        }
    }

    /**
     * Only in SDK mode, and only for the sdk/checked and sdk/firmware paths with a non-empty body,
     * the body is RSA-encrypted with the embedded public key. Everything else is sent as plain
     * JSON text.
     */
    private String resolveRequestBody(String body, String requestUrl) {
    	String result = body;
        
    	/* the SDK check and firmware requests are sent encrypted */
    	if (ClingUtils.sdkMode) {
    		if (requestUrl != null
    	    		&& (requestUrl.contains("sdk/checked") || requestUrl.contains("sdk/firmware"))
    	    		&& !TextUtils.isEmpty(body)) {
            	
    			setupRsaKey();
            	
                result = RsaCipher.encrypt(body);
            }
    	}
    	
        return result;
    }
    
    /**
     * Builds the envelope that is posted as the request body: device id, client version, a
     * timestamp in seconds, the signature, the body itself, lang, app version and, in SDK mode,
     * the AppId. The same timestamp string goes into both the signature and the timestamp field,
     * and the signature covers the unencrypted parameter string. Returns null when the package
     * info lookup fails.
     */
    private Map<String, String> buildRequestParams(String paramstring, String requestUrl) {
        if (null == deviceId || 0 >= deviceId.length() || 0 == deviceId.compareToIgnoreCase("null"))
            deviceId = defaultDeviceId;

        PackageManager manager = this.getPackageManager();
        Map<String, String> params = null;
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // Here the app version is versionName(versionCode), for example 2.1(35), while the
            // Cling-AV header carries the version name alone.
            String appVERSION = info.versionName + "(" + info.versionCode + ")";
            String TimeString = null;

            TimeString = String.valueOf(TimeUtils.nowSeconds());

            params = new HashMap<String, String>();
            params.put("udid", deviceId);
            params.put("version", clientVersion);
            params.put("timestamp", TimeString);
            params.put("signature", createSignatureWithParamString(paramstring, TimeString));
            params.put("request_body", resolveRequestBody(paramstring, requestUrl));

            // Only zh-CN and zh-TW pass through; every other language tag is sent as en-us.
            String language = ClingUtils.getLanguageTag();
            if (!language.equals("zh-CN") && !language.equals("zh-TW"))
                language = "en-us";
            params.put("lang", language);
            params.put("av", appVERSION);
            
            if (ClingUtils.sdkMode && appId != null) {
                params.put("AppId", appId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Builds the public key from the embedded modulus and exponent and installs it in RsaCipher
     * each time an encrypted body is prepared. Errors are only printed.
     */
    private void setupRsaKey() {
        String public_key = "rITn9xq6q+9GXvQUSN7hv9xhRBqGHAbn+VFqmEGGri0kniMKbZHjAxA7MM1ITlDvE61hZqxNBy4jIJpk8dODporjbTjmvyeWdjgEy6esehyToh6lsZMwFWPKddfY5pl+7uuNWgj2hVhOEIVIqUpg1wq61paNd8KU/MlwMt7CTX0=";
        String exponent = "AQAB";

        try {
            RsaCipher.setPublicKey(
                    RsaCipher.buildPublicKey(public_key,
                            exponent));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set when a queued POST starts and cleared on the failure and logout paths. addRequest reads
     * it to decide whether to start a send.
     */
    private boolean requestInProgress = false;

    /**
     * Worker body started on a new thread for each queued POST. It sends requestBody to requestUrl
     * and then routes the reply. HTTP errors fail the head. status_code values that end the
     * session or expire the token are handled first. Then the URL prefix picks what to store, and
     * on status 200 the head is polled, the next request started and the callback run.
     */
    Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
			requestInProgress = true;

			// Peeked, not polled: the head stays queued until a branch below finishes it.
			ApiRequest request = requestQueue.peek();
            if (request != null && request.requestUrl != null) {
            	if (request.requestUrl.equals(requestUrl)) DebugLog.debugInfo(TAG, "try to request url: " + requestUrl);
            }
            
            // The offline and empty-body cases go through failRequest. It schedules a retry for
            // the two upload endpoints and otherwise drops the head with onFailure(null).
            if (!NetworkUtil.isNetworkAvailable(ClingUtils.getAppContext())) {
                DebugLog.debugInfo(TAG, "Network is down!!!");
                failRequest();
                requestInProgress = false;
                return;
            }

            if (null == requestBody || null == requestBody.getBytes() || 0 >= requestBody.getBytes().length) {
                DebugLog.debugInfo(TAG, "request body is empty!!!");
                failRequest();
                requestInProgress = false;
                return;
            }
            
            // Spaces are the only characters escaped before the URL is opened.
            requestUrl = requestUrl.replace(" ", "%20");
			// Timeouts are chosen per request by path: 180 s for email login, 60 s for picture
			// upload and 30 s for all others.
			if (requestUrl.startsWith(mServerBaseUrl + "auth/email/login")) {
				connectTimeout = NETWORK_TIMEOUT_LOGIN;
				readTimeout = NETWORK_TIMEOUT_LOGIN;
			}
			else if (requestUrl.startsWith(mServerBaseUrl + "file/picture/upload")) {
				connectTimeout = NETWORK_TIMEOUT_LONG;
				readTimeout = NETWORK_TIMEOUT_LONG;
			}
			else {
				connectTimeout = NETWORK_TIMEOUT_SHORT;
				readTimeout = NETWORK_TIMEOUT_SHORT;
			}

            try {
				URL url = new URL(requestUrl);
				HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setUseCaches(false);
				httpConnection.setRequestMethod("POST");
				httpConnection.setDoOutput(true);

				applyHeaders(httpConnection);
				httpConnection.setConnectTimeout(connectTimeout);
				httpConnection.setReadTimeout(readTimeout);

				// The body is written with the platform default charset.
				OutputStream os = httpConnection.getOutputStream();
				os.write(requestBody.getBytes());
				os.flush();
				os.close();
				int nRspCode = httpConnection.getResponseCode();
				// Any HTTP status other than 200 drops the head, passes the status code to
				// onFailure and starts the next request. There is no retry here, even for the
				// upload endpoints.
				if (nRspCode != 200) {
					DebugLog.warn(TAG, "request(%s) response code is %d", requestUrl, nRspCode);
					httpConnection.disconnect();
					if (null != requestQueue) {
						ApiRequest finishedRequest = requestQueue.poll();
						if (finishedRequest != null && finishedRequest.callback != null)
							finishedRequest.callback.onFailure(finishedRequest, nRspCode);
						start();
					}
					requestInProgress = false;
					return;
				}

				InputStream input = httpConnection.getInputStream();
				byte[] resultBytes = new FileDownloader().readBufferedWithProgress(input);

				httpConnection.disconnect();

				// An empty reply goes through failRequest, so the upload endpoints are retried and
				// other requests fail.
				if (0 >= resultBytes.length && null != requestQueue) {
					failRequest();
					return;
                }

				// Cleared after a readable reply, so a run with no freshly built body is rejected
				// by the empty-body check.
				requestBody = null;

                String result = new String(resultBytes);

                JSONObject r = new JSONObject(result);
				HashMap<String, Object> resultMap = new HashMap<String, Object>();
                JsonUtils.fillMapFromJson(r, resultMap, null);

                String[] strResults = new String[]{requestUrl, result};

                // The routing uses the text of status_code. A reply without it throws
                // JSONException and ends in handleRequestError.
                String status = r.getString("status_code");
				DebugLog.debugInfo(TAG, "Status: " + status + ", mRequestUrl is: " + requestUrl);

				// Status 4000 or 4004 empties the queue without calling any callback and logs the
				// user out.
				if (status.equals("4000") || status.equals("4004")) {
					if (null != requestQueue) {
						requestQueue.clear();
					}
					postLogoutBroadcast();
					return;
				} else if (status.equals("4001") || status.equals("4002") ||
						status.equals("4003") || status.equals("4005")) {
					// the access token is no longer valid, ask for a new one with the request token
					if (AppContext.getInstance().userToken == null
							|| AppContext.getInstance().userToken.length() <= 0) {
						postLogoutBroadcast();
						return;
					}
					// The stored position goes along with the token request; values above 180 are
					// sent as 0.
					float latitude = PreferenceHelper.getInstance().getLastUserLatitude();
					float longitude = PreferenceHelper.getInstance().getLastUserLongitude();
					if (latitude > 180.0f)
						latitude = 0;
					if (longitude > 180.0f)
						longitude = 0;
					Map<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("request_token", AppContext.getInstance().userToken);
					paramMap.put("lat", String.valueOf(latitude));
					paramMap.put("lng", String.valueOf(longitude));
					DebugLog.debugInfo(TAG, "request a new access token");
					// The token request goes out through the deprecated start(String, Map),
					// outside the queue, so the request that got the expired status stays at the
					// head. When auth/token answers, the branch below replays that request with
					// start().
					start("getAccessToken", paramMap);
					return;
				}
				DebugLog.debugInfo(TAG, "request url: " + requestUrl + ", base URL: " + mServerBaseUrl);
				// Token reply. On status 200 the new access token, the login flag, the login
				// timestamp and any cling id, cling id array or heart mac are stored in
				// AppContext, preferences and the login info.
				if (requestUrl.startsWith(mServerBaseUrl + "auth/token")) {
					if (status.equals("200")) {
						Map<String, Object> sucmap = (Map<String, Object>) resultMap.get("data");
						String strAccessToken = ClingUtils.getString(sucmap, "access_token");
						AppContext.getInstance().accessToken = strAccessToken;
						DebugLog.debugInfo(TAG, "access token updated");
						AppContext.getInstance().tokenValid = true;
						PreferenceHelper pref = PreferenceHelper.getInstance();
						pref.setLoginFlag(true);

						AppContext.getInstance().getLoginInfo().mstrAccessToken = strAccessToken;
						AppContext.getInstance().getLoginInfo().mlLastLoginTimestamp = TimeUtils.nowSeconds();

						Object clingId = sucmap.get("cling_id");
						// cling_id is taken only when it is a string, and is then kept in
						// AppContext, preferences and the login info.
						if (clingId instanceof String) {
							AppContext.getInstance().clingId = (String) clingId;
							PreferenceHelper.getInstance().setClingId((String) clingId);

							AppContext.getInstance().getLoginInfo().mstrClingId = (String) clingId;

							DebugLog.debugInfo(TAG, AppContext.getInstance().clingId);
						}
						Object clingIds = sucmap.get("cling_ids");
						if (clingIds != null && clingIds instanceof String[]) {
							AppContext.getInstance().deviceNames = (String[]) clingIds;
						}

						String heartMac = ClingUtils.getString(sucmap, "heart_mac");
						if (heartMac != null && heartMac.length() > 0) {
							AppContext.getInstance().heartMac = heartMac;
						}
					}

					// If the head is itself getAccessToken, it is finished here and its callback
					// runs. Otherwise the head is the request that triggered the refresh, and
					// start() sends it again with the new token.
					if (requestQueue != null && request != null) {
                        DebugLog.debugInfo(TAG, "mRequestName: " + request.action);
						if (request.action.equals("getAccessToken")) {
							
							requestQueue.poll();

                            ResponseCallback cb = request.callback;
                            if (null != cb) {
                                if (!cb.onSuccess(request, resultMap))
                                    cb.onErrorMessage(request, strResults[1]);
                            }
                        } else {
                            start();
                        }
                    }
                }

                else if (requestUrl.startsWith(mServerBaseUrl + "auth/email/login")||
                        requestUrl.startsWith(mServerBaseUrl + "auth/SignUp")) {
                    // Login and sign-up replies. On status 200 the request token and user id are
                    // stored. A cling id bound to that user in the local table fills AppContext
                    // and the login info when they have none yet.
                    if (status.equals("200")) {
                        String data = r.getString("data");
                        JSONObject dr = new JSONObject(data);
                        String requestToken = dr.getString("request_token");
                        int userId = dr.getInt("userid");
                        AppContext.getInstance().userToken = requestToken;
						AppContext.getInstance().getLoginInfo().mstrRequestToken = requestToken;
						AppContext.getInstance().getLoginInfo().mnUserId = userId;
						BindClingidMacTable bindingTable = BindClingidMacTable.getInstance();
						String clingId = bindingTable.getClingid(userId);
						if (null != clingId && 0 < clingId.length()) {
							if (null == AppContext.getInstance().clingId)
								AppContext.getInstance().clingId = clingId;
							if (null == AppContext.getInstance().getLoginInfo().mstrClingId)
								AppContext.getInstance().getLoginInfo().mstrClingId = clingId;
							PreferenceHelper.getInstance().setClingId(clingId);
						}
                    } else {
                        // On a non-200 status, onFailure gets the raw reply text. When the head is
                        // a sign-in or sign-up it is then also finished below, so its callback
                        // gets onSuccess too, and onErrorMessage if that returns false.
                        DebugLog.debugInfo(TAG,"request: %s, result: %s", strResults[0], strResults[1]);
                        ResponseCallback cb = request.callback;
                        if (null != cb) {
                            cb.onFailure(request, strResults[1]);
                        }
                    }

					if (requestQueue != null && request != null) {
                        // Only a head that is a sign-in or sign-up is finished here; any other
                        // head is resent by start().
                        if (request.action.equals("signInRequest") ||
								request.action.equals("signUpRequest")) {
							requestQueue.poll();

							ResponseCallback cb = request.callback;
							if (null != cb) {
								if (!cb.onSuccess(request, resultMap))
									cb.onErrorMessage(request, strResults[1]);
							}
						} else {
                            start();
                        }
                    }
                }
				else if(requestUrl.startsWith(mServerBaseUrl + "auth/logout")) {
					// Logout reply. Tokens and user data are cleared in memory, in preferences and
					// in the stored login info, the queue is emptied, and the head peeked earlier
					// gets onSuccess even though it is no longer queued.
					AppContext ac = AppContext.getInstance();
					ac.accessToken = null;
					ac.userToken = null;
					ac.clearUserData();
					PreferenceHelper.getInstance().setAccessToken(null);
					LoginInfoDao.clearTokens(AppContext.getInstance().getLoginInfo().mstrUserName);
					ac.getLoginInfo().reset();
					postLogoutBroadcast();
					requestQueue.clear();
					requestInProgress = false;
					if (request != null && request.callback != null) {
						request.callback.onSuccess(request, resultMap);
					}
				}
				else {
					// Status 200 for every other path. The branch matching the URL prefix stores
					// its data, then the common step at the end finishes the head.
					if (status.equals("200")) {

						// The prefixes include the ? of the access_token query, so only this exact
						// path matches and not longer paths that begin the same way.
						if (requestUrl.startsWith(mServerBaseUrl + "data/getgoal?")) {
							String strGoal = r.getString("data");
							DebugLog.debugInfo(TAG, "getgoal returned: " + strGoal);
							List<DailyGoalModel> mListDailyGoal = null;
							if (null != strGoal && 0 < strGoal.length()) {
								Type listType = new TypeToken<List<DailyGoalModel>>() {
								}.getType();
								Gson gson = new Gson();
								mListDailyGoal = gson.fromJson(strGoal, listType);
								if (null != mListDailyGoal && 0 < mListDailyGoal.size()) {
									DailyGoalModel model = mListDailyGoal.get(0);
									// Only the first goal is checked: when it starts today or
									// later it becomes the pending goal. The whole list is saved
									// either way.
									if (model.time >= TimeUtils.getTodayBeginTime()) {
										// only goals from today on are kept
										AppContext.getInstance().pendingGoal =
												new DailyGoalModel(model.time, model.sleepgoal, model.stepsgoal,
														model.caloriesgoal);
									}
								}
								DailyGoalTable dataTable = DailyGoalTable.getInstance();
								dataTable.saveGoals(mListDailyGoal);
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "user/profile/get?")) {
							Object data = resultMap.get("data");
							if (data instanceof Map) {
								Map<String, Object> mapProfile = (Map<String, Object>) data;
								DebugLog.debugInfo(TAG, "mapProfile is " + mapProfile.toString());

								UserProfileModel userprofile = new UserProfileModel(mapProfile);
								AppContext ld = AppContext.getInstance();
								DebugLog.debugInfo(TAG, "ld.getmUserProfile().mMemberId " + (ld.getProfile() == null ? 0 : ld.getProfile().mMemberId));
								DebugLog.debugInfo(TAG, "userprofile.mMemberId " + userprofile.mMemberId);
								// The reply replaces the in-memory profile only when none is set,
								// when its member id is 0, or when it is the same member. A reply
								// for another member therefore cannot replace the logged-in
								// profile.
								boolean setUserprofile = ld.getProfile() == null ||
										ld.getProfile().mMemberId == 0 ||
										ld.getProfile().mMemberId == userprofile.mMemberId;
								if (setUserprofile) {
									DebugLog.debugInfo(TAG, "begin setmUserProfile  ");
									ld.setProfile(userprofile);
									ld.setCachedProfile(new UserProfileModel(mapProfile));
									ClingUtils.notifyProfileChanged();
								}
								// When the reply is the logged-in member's profile, its raw JSON
								// is kept in the login info and saved as the default user.
								if (userprofile.mMemberId == AppContext.getInstance().getProfile().mMemberId) {
									// keep the profile of the logged in user for auto login
									AppContext.getInstance().getLoginInfo().mstrUserProfileJsonString = result;
									AppContext.getInstance().getLoginInfo().mIsDefaultUser = 1;
									LoginInfoDao.saveLoginInfo(AppContext.getInstance().getLoginInfo());
								}
							} else if (request != null && request.callback != null) {
								request.callback.onFailure(request, "data invalid");
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "data/activityStats2?access_token")) {
							boolean mycontinue = true;
							// The tag holds the parameters the fetch was made with. When its user
							// id no longer matches the current profile, the minutes are not saved.
							if (request != null && request.tag != null) {
								MinuteDataRequestParamModel param = (MinuteDataRequestParamModel)ClingUtils.holdValue(request.tag);
								if (param.mnUserId != AppContext.getInstance().getProfileUserId())
									mycontinue = false;
							}

							if (mycontinue) {
								Object data = resultMap.get("data");
								if (data instanceof Map) {
									Object minuteData = ((Map<String, Object>) data).get("activityminutedata");
									if (minuteData instanceof List) {
										List<Map<String, Object>> listactivity = (List<Map<String, Object>>) minuteData;
										ArrayList<MinuteData> arrMin = null;
										boolean isTodayDataUpdated = false;
										long today = TimeUtils.getTodayBeginTime();
										for (Map<String, Object> lm : listactivity) {
											MinuteData tdm = new MinuteData(lm);
											if (arrMin == null) arrMin = new ArrayList<MinuteData>();
											arrMin.add(tdm);
											// Any minute at or after the start of today triggers a
											// recompute of today's totals and an update notice
											// once the batch is saved.
											if (tdm.minuteTimeStamp >= today)
												isTodayDataUpdated = true;
										}
										if (arrMin != null) {
											ClingDatabase.getInstance().saveMinuteData(arrMin);
											DebugLog.debugInfo(TAG, "isTodayDataUpdated is " + isTodayDataUpdated);
											if (isTodayDataUpdated) {
												ClingUtils.getDayTotal(today);
												ClingUtils.notifyDataUpdated();
											}
											arrMin.clear();
											arrMin = null;
										} else
											DebugLog.debugInfo(TAG, "arrMin == null");
									}
								}
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "data/activity2?access_token")) {
							PreferenceHelper pref = PreferenceHelper.getInstance();
							// Upload accepted: the batch end becomes the new cursor and the next
							// batch is built at once.
							pref.saveLastUploadTime(fetchMaxTime);
							DebugLog.debugInfo(TAG, "minute data: uploading done. set lastUploadTime %d(%s)",
									fetchMaxTime, TimeUtils.formatDateTime(fetchMaxTime));
							doMinuteDatasUpload();
						}
						else if(requestUrl.startsWith(mServerBaseUrl + "data/chart/set?")) //daytotal upload
						{
							DebugLog.debugInfo(TAG, "Uploading daytotal!~~");
							// Stores the advanced cursor in milliseconds and sends the next day.
							PreferenceHelper.getInstance().setLastUploadDayTotalTime(lastUploadDaytotal*1000);
							doDayTotalDatasUpload();
						}
						else if(requestUrl.startsWith(mServerBaseUrl + "data/addbubble?"))
						{
							DebugLog.debugInfo(TAG, "uploadSports Successfully");
							//set the last sport upload time to two minutes before now
							PreferenceHelper.getInstance().setLastUploadSportTime(
									TimeUtils.nowMillis() / 1000 - 120);
						}
						// save the bubble data to database
						else if (requestUrl.startsWith(mServerBaseUrl + "data/getbubble?")) {
							Object data = resultMap.get("data");
							if (data instanceof Map) {
								// Each bubble of each day is saved as an activity. A day with no
								// bubbles, or a reply without a list, clears
								// DailyDetaildatalengthflag.
								ArrayList<Map<String, Object>> arrMapDaysBubble = ClingUtils.getList((Map<String, Object>) data, "datas");
								if (null != arrMapDaysBubble && 0 < arrMapDaysBubble.size()) {
									for (Map<String, Object> mapDayBubble : arrMapDaysBubble) {

										DebugLog.debugInfo(TAG, "getbubble arrMapDaysBubble.size: " + arrMapDaysBubble.size() + " mapDayBubble:" + mapDayBubble.toString());
										ArrayList<Map<String, Object>> arrMapBubble = ClingUtils.getList(mapDayBubble, "bubbles");
										if (null != arrMapBubble && 0 < arrMapBubble.size()) {
											for (Map<String, Object> mapBubble : arrMapBubble) {
												if (null != mapBubble) {
													TimeActivityModel activity = new TimeActivityModel(mapBubble);
													ClingDatabase.getInstance().saveActivity(activity);
												}
											}
										} else {
											DailyDetaildatalengthflag = false;
										}
									}
								} else {
									DailyDetaildatalengthflag = false;
								}
							} else {
								DailyDetaildatalengthflag = false;
							}

						} else if(requestUrl.startsWith(mServerBaseUrl + "data/chart/get?access_token"))
						{
							Object data = resultMap.get("data");
							// Only an ArrayList payload is read; any other type clears
							// DailyTotaldatelengthflag.
							if(data instanceof ArrayList) {

								ArrayList<Map<String, Object>> arrDayTotal = (ArrayList<Map<String, Object>>) data;
								if (arrDayTotal.size() <= 0) DailyTotaldatelengthflag = false;
								else {
									DailyTotaldatelengthflag = true;
									ArrayList<DayTotalDataModel> arr = null;
									for (Map<String, Object> lim : arrDayTotal) {
										DayTotalDataModel dtdm = new DayTotalDataModel(lim);
										if (arr == null)
											arr = new ArrayList<DayTotalDataModel>();
										arr.add(dtdm);
									}
									if (arr != null) {
										ClingDatabase.getInstance().saveDayTotals(arr);
										arr.clear();
										arr = null;
									}
									DebugLog.debugInfo(TAG, "savedailytotaltodb is ok");
								}
							}
							else DailyTotaldatelengthflag =false;

						} else if(requestUrl.startsWith(mServerBaseUrl + "social/HealthFive/get?")) {
							DebugLog.debugInfo(TAG, "get HealthFive is in");
							// The array is only logged here; the caller receives it through the
							// common callback step.
							JSONArray arrHealth5 = r.getJSONArray("data");
							DebugLog.debugInfo(TAG, "Health5 data in networkservice is " + arrHealth5.toString());

						// get the emergency contact info
						}else if(requestUrl.startsWith(mServerBaseUrl + "sos/emergency/get?")) {

							Map<String, Object> sucmap = (Map<String, Object>) resultMap.get("data");
							ArrayList<Map<String, Object>> arrContacts = (ArrayList<Map<String, Object>>) sucmap.get("contact");

							ClingDatabase cdb = ClingDatabase.getInstance();
							// Contacts are replaced, not merged: every stored contact is deleted,
							// even when the reply's list is empty.
							cdb.deleteAllContacts();
							if (arrContacts != null && arrContacts.size() > 0) {
								for (Map<String, Object> cmap : arrContacts) {
									ContactInfoModel cim = new ContactInfoModel(cmap);
									cdb.saveContact(cim);
								}
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "health/index/detail?")) {
							Map<String, Object> sucmap = (Map<String, Object>) resultMap.get("data");
							HealthIndexModel hrm = new HealthIndexModel(sucmap);
							ClingDatabase cdb = ClingDatabase.getInstance();
							cdb.saveHealthIndex(hrm);
							// An index for a day before today is also added to the list table;
							// today's index stays only in the detail store.
							if (hrm.mlTimestamp < TimeUtils.getTodayBeginTime()) {
								HealthIndexListModel hilm = new HealthIndexListModel(hrm);
								SQLiteDatabase db = cdb.getWritableDatabase();
								cdb.insertHealthIndexListItem(db, hilm);
							}
						} else if (requestUrl.startsWith(mServerBaseUrl + "health/index/calendar?")) {
							// nothing is stored for the calendar
						} else if (requestUrl.startsWith(mServerBaseUrl + "health/index/pager?")) {
							Map<String, Object> resultData = (Map<String, Object>) resultMap.get("data");
							if (resultData != null) {
								ArrayList<Map<String, Object>> indexmap = (ArrayList<Map<String, Object>>) resultData.get("indexs");
								if (indexmap != null && indexmap.size() > 0) {
									ArrayList<HealthIndexListModel> indexlist = new ArrayList<HealthIndexListModel>();
									// Each item of indexs becomes a list entry, and all entries
									// are saved in one call.
									for (Map<String, Object> index : indexmap) {
										HealthIndexListModel him = new HealthIndexListModel(index);
										indexlist.add(him);
									}
									ClingDatabase db = ClingDatabase.getInstance();
									db.saveHealthIndexList(indexlist);
								}
							}
						} else if (requestUrl.startsWith(mServerBaseUrl + "user/device/remove")) {
							// Clears the cling id in memory and in the stored login info, so auto
							// login no longer uses the removed device.
							AppContext.getInstance().getLoginInfo().mstrClingId = null; //for auto login
							LoginInfoDao.clearClingId(
									AppContext.getInstance().getLoginInfo().mstrUserName);

						} else if (requestUrl.startsWith(mServerBaseUrl + "file/updatecling?access_token")) {
							Map<String, Object> fir = (Map<String, Object>) resultMap.get("data");
							if (fir != null) {
								ClingFirmwareInfoModel firmwareinfo = new ClingFirmwareInfoModel(fir);
								// Firmware info is kept only when its URL passes isValidUrl.
								if (ClingUtils.isValidUrl(firmwareinfo.mstrFirmwareUrl)) {
									AppContext.getInstance().firmwareInfo = firmwareinfo;
								}
							}
						} else if (requestUrl.startsWith(mServerBaseUrl + "trink/status?access_token")) {
							Map<String, Object> res = (Map<String, Object>) resultMap.get("data");
							ClingUtils.getInteger(res, "userid").intValue();
							ClingUtils.getInteger(res, "totalcount").intValue();
							ArrayList<ClingBleAlarmConnectionModel> list = null;
							ArrayList<Map<String, Object>> array = (ArrayList<Map<String, Object>>) ClingUtils.holdValue(res.get("status"));
							for(Map<String, Object> s:array)
							{
								if(s != null)
								{
									ClingUtils.getInteger(s, "userid").intValue();
									ClingUtils.getLong(s, "begintime").longValue();
									ClingUtils.getLong(s, "connect").longValue();
									ArrayList<Map<String, Object>> trails = (ArrayList<Map<String, Object>>) ClingUtils.holdValue(s.get("trails"));
									if(trails != null)
									{
										for(Map<String, Object> t:trails)
										{
											ClingBleAlarmConnectionModel model = new ClingBleAlarmConnectionModel(t);
											
											// Only trail entries older than AppContext.startTime
											// are kept. The collected list, which stays null when
											// none qualify, is saved with the second argument
											// true.
											if(model.mlTimeStamp <  AppContext.getInstance().startTime)
											{
												if(list == null) list = new ArrayList<ClingBleAlarmConnectionModel>();
												list.add(model);
											}
										}
									}
								}
							}
							ClingDatabase.getInstance().saveBleAlarmConnections(list, true);
						}else if (requestUrl.startsWith(mServerBaseUrl + "trink/report?access_token")
								&& request != null && request.tag != null) {
							ArrayList<Long> timestampList =  (ArrayList<Long>) ClingUtils.holdValue(request.tag);
							if(timestampList != null)
							{
								// The timestamps stored on the tag at upload time select the rows
								// to mark as uploaded.
								ClingDatabase.getInstance().markBleAlarmsUploaded(timestampList, true);
							}
						}

						if (requestQueue != null) {

							// The head is polled and the next send started before this callback
							// runs, so callback work overlaps the next request. If onSuccess
							// returns false, onErrorMessage follows with the raw reply, and an
							// exception thrown from the callback is passed to onFailure.
							ApiRequest finishedRequest = requestQueue.poll();
							start();

							if (finishedRequest != null) {
								// Only the first 1000 characters of the reply are logged.
								DebugLog.debugInfo(TAG, "Network succeed for url: %s, result: %s", strResults[0], result.substring(0, Math.min(result.length(), 1000)));
								if (null != finishedRequest.params)
									DebugLog.debugInfo(TAG, "Network succeed for request: %s", finishedRequest.params.toString());
								ResponseCallback cb = finishedRequest.callback;
								if (null != cb) {
									if (null != strResults[0] && 0 < strResults[0].length()) {
										try {
											if (!cb.onSuccess(finishedRequest, resultMap))
												cb.onErrorMessage(finishedRequest, strResults[1]);
										} catch (Exception ex) {
											if (finishedRequest != null && finishedRequest.callback != null) {
												DebugLog.error(TAG, "onresponse exception for request: " + finishedRequest.action + "\nexception: " + ex.toString());
												finishedRequest.callback.onFailure(finishedRequest, ex);
											}
										}
									}
								}
							}
						}
					} else {
						// A non-200 status. The two upload endpoints are retried with the head
						// kept in place; any other head is polled, the next request started, and
						// onFailure gets the parsed reply map.
						DebugLog.info(TAG, "cling network failed with status : " + status + ", response: " + resultMap.toString());
						if (!shouldRetry()) {
							ApiRequest finishedRequest = requestQueue.poll();
							start();

							if (finishedRequest != null && finishedRequest.callback != null) {
								finishedRequest.callback.onFailure(finishedRequest, resultMap);
							}
                        }
                    }
                }
            } catch (ProtocolException e) {
                // All exceptions, and OutOfMemoryError, end in handleRequestError, which decides
                // between a retry and dropping the head.
                handleRequestError(e);
            } catch (MalformedURLException e) {
                handleRequestError(e);
            } catch (IOException e) {
                handleRequestError(e);
            } catch (JSONException e) {
                handleRequestError(e);
            } catch (Exception e) {
                handleRequestError(e);
            } catch (OutOfMemoryError e) {
                handleRequestError(e);
            }
        }
    };

    /**
     * Entry point for sending the queue head, used by addRequest, retries, the lookup thread and
     * every finished request. Outside SDK mode nothing is sent until a server base URL is settled.
     */
    public synchronized void start() {
        // wait until the server domain is known
        if (!ClingUtils.sdkMode && !AppContext.getInstance().serverChecked) {
            return;
        }
        startNetworkAccess();
    }

    /**
     * Resends whatever is at the queue head, which is why retry, token refresh and replay can all
     * call start(). Type 0 requests are mapped from action to path, wrapped in the signed envelope
     * and sent on a new thread; type 1 requests are image uploads.
     */
    public synchronized void startNetworkAccess() {
        DebugLog.debugInfo(TAG, "start entered");
        if (null != requestQueue) {
            DebugLog.debugInfo(TAG, "start entered, size=" + requestQueue.size());
            if (requestQueue.size() >= 1) {
                ApiRequest request = requestQueue.peek();
                if (0 == request.requestType) {
                    Map<String, Object> paramMap = request.params;
                    String action = request.action;
                    // A request without an action or params is dropped and the next one is tried.
                    if (null == action || null == paramMap) {
                        requestQueue.poll();
                        start();
                        return;
                    }
                    String path;
                    // These actions are sent without an access token.
                    if (action.equals("signInRequest")) {
                        path = "auth/email/login";
                    } else if (action.equals("getAccessToken")) {
                        path = "auth/token";
                    } else if (action.equals("PhoneVeriCodeReq")) {
                        path = "auth/captcha";
                    } else if (action.equals("signUpRequest")) {
                        path = "auth/SignUp";
                    } else if (action.equals("getAppVersion")) {
                        path = "file/app";
                    } else if (action.equals("getStartupAdvertiseImage")) {
                        path = "file/show/photos";
                    } else if (action.equals("checkAppid")) {
                        path = "sdk/checked";
                    } else if (action.equals("getCustomSdkFirmwareVersion")) {
                        path = "sdk/firmware";
                    } else if (action.equals("getClockFaceList")) {
                        path = "file/watchface";
                    } else if (action.equals("getClockFace")) {
                        path = "file/setface";
                    } else {
                        // all other requests need a valid access token
                        if (AppContext.getInstance().accessToken == null || AppContext.getInstance().accessToken.length() <= 0
                                || AppContext.getInstance().userToken == null || AppContext.getInstance().userToken.length() <= 0
                                || !AppContext.getInstance().tokenValid) {
                            // Every other action needs an access token, a request token and
                            // tokenValid. When any of them is missing, the whole queue is emptied
                            // without callbacks and the user is logged out.
                            DebugLog.debugInfo(TAG, "Access/Request token is null, no network api permitted.");
                            requestQueue.clear();
                            postLogoutBroadcast();
                            return;
                        }
                        String apiPath;
                        if (action.equals("signOutRequest")) {
                            // Sign-out clears the login flag before the logout request is even
                            // sent.
                            PreferenceHelper.getInstance().setLoginFlag(false);
                            apiPath = "auth/logout";
                        } else if (action.equals("getUserProfile")) {
                            apiPath = "user/profile/get";
                        } else if (action.equals("getFriendProfile")) {
                            apiPath = "user/friend/detail";
                        } else if (action.equals("setUserProfile")) {
                            apiPath = "user/profile/edit";
                        } else if (action.equals("changeChallengeLevel")) {
                            // Several actions share a path: changeChallengeLevel and
                            // setUserProfile, getTrailList and gettrackrecord, and getCheckTagList
                            // and requestCheckTagList. PhoneBindVeriCodeReq uses the same captcha
                            // path as PhoneVeriCodeReq, but with the token.
                            apiPath = "user/profile/edit";
                        } else if (action.equals("bindDevice")) {
                            apiPath = "user/quick/bind";
                        } else if (action.equals("unbindDevice")) {
                            apiPath = "user/device/remove";
                        } else if (action.equals("uploadMinuterData")) {
                            apiPath = "data/activity2";
                        } else if (action.equals("fetchMinuterData")) {
                            apiPath = "data/activityStats2";
                        } else if (action.equals("uploadImage")) {
                            apiPath = "file/picture/upload";
                        } else if (action.equals("getGoal")) {
                            apiPath = "data/getgoal";
                        } else if (action.equals("getLatestVersion")) {
                            apiPath = "file/updatecling";
                        } else if (action.equals("uploadSportsData")) {
                            apiPath = "data/makesport";
                        } else if (action.equals("uploadSportsBubbleData")) {
                            apiPath = "data/addbubble";
                        } else if (action.equals("newUploadSportsTrailData")) {
                            apiPath = "data/addtrail";
                        } else if (action.equals("getSportsData")) {
                            apiPath = "data/getsport";
                        } else if (action.equals("getSportsBubbleData")) {
                            apiPath = "data/getbubble";
                        } else if (action.equals("uploadDayTotal")) {
                            apiPath = "data/chart/set";
                        } else if (action.equals("downloadDayTotal")) {
                            apiPath = "data/chart/get";
                        } else if (action.equals("getNoticeCount")) {
                            apiPath = "notice/GetCount";
                        } else if (action.equals("getFriendsLastInfo")) {
                            apiPath = "user/friend/lastinfo";
                        } else if (action.equals("getHealthFive")) {
                            apiPath = "social/HealthFive/get";
                        } else if (action.equals("getFriendContentList")) {
                            apiPath = "social/friend/content/list";
                        } else if (action.equals("getWorldContent")) {
                            apiPath = "social/content/all";
                        } else if (action.equals("getUserHomepageContent")) {
                            apiPath = "social/content/list";
                        } else if (action.equals("getUserExtInfo")) {
                            apiPath = "user/extinfo/get";
                        } else if (action.equals("sendComment")) {
                            apiPath = "social/content/submit";
                        } else if (action.equals("getactsupersports")) {
                            apiPath = "act/super/get";
                        } else if (action.equals("featureme")) {
                            apiPath = "user/featureme";
                        } else if (action.equals("getactSportDetails")) {
                            apiPath = "act/super/detail";
                        } else if (action.equals("getfeaturemefriendslist")) {
                            apiPath = "user/featureme/get";
                        } else if (action.equals("getFriendsList")) {
                            apiPath = "user/friend/my";
                        } else if (action.equals("findNewFriend")) {
                            apiPath = "user/search";
                        } else if (action.equals("agreeFriendRequest")) {
                            apiPath = "user/friend/pass";
                        } else if (action.equals("rejectFriendRequest")) {
                            apiPath = "user/friend/deny";
                        } else if (action.equals("getAddFriendRequest")) {
                            apiPath = "user/friend/needpass";
                        } else if (action.equals("getFriendNewMsg")) {
                            apiPath = "user/friend/message/newcount";
                        } else if (action.equals("deleteFriend")) {
                            apiPath = "user/friend/delete";
                        } else if (action.equals("addFriend")) {
                            apiPath = "user/friend/add";
                        } else if (action.equals("getFriendsSports")) {
                            apiPath = "user/friend/activity/total";
                        } else if (action.equals("getFollowRank")) {
                            apiPath = "follow/rank";
                        } else if (action.equals("getBlogDetails")) {
                            apiPath = "blog/article/detail";
                        } else if (action.equals("getPlusyouList")) {
                            apiPath = "user/plusyou";
                        } else if (action.equals("getPlusyouNearby")) {
                            apiPath = "user/location";
                        } else if (action.equals("likeSubmit")) {
                            apiPath = "social/content/praise";
                        } else if (action.equals("favoriteSubmit")) {
                            apiPath = "social/content/collection";
                        } else if (action.equals("getContentDetails")) {
                            apiPath = "social/content/get";
                        } else if (action.equals("getGroupTotalInfo")) {
                            apiPath = "group/activity";
                        } else if (action.equals("getGroupBriefInfo")) {
                            apiPath = "group/first";
                        } else if (action.equals("getGroupSyncMember")) {
                            apiPath = "group/sync";
                        } else if (action.equals("getGroupMemberRank")) {
                            apiPath = "group/rank";
                        } else if (action.equals("likeBlogSubmit")) {
                            apiPath = "blog/article/praise";
                        } else if (action.equals("submitBlogComment")) {
                            apiPath = "social/submit";
                        } else if (action.equals("getMsgDlg")) {
                            apiPath = "msg/dialog";
                        } else if (action.equals("getFollowList")) {
                            apiPath = "follow/list";
                        } else if (action.equals("getFollowerList")) {
                            apiPath = "follow/fans";
                        } else if (action.equals("getMyCheckList")) {
                            apiPath = "check/mission/my";
                        } else if (action.equals("confirmFirstMission")) {
                            apiPath = "check/mission/first";
                        } else if (action.equals("getCheckTagList")) {
                            apiPath = "check/tags";
                        } else if (action.equals("getCheckListByTag")) {
                            apiPath = "check/mission/list";
                        } else if (action.equals("requestCheckJoinList")) {
                            apiPath = "check/mission/member";
                        } else if (action.equals("getSearchCheckList")) {
                            apiPath = "check/mission/search";
                        } else if (action.equals("quitCheck")) {
                            apiPath = "check/mission/quit";
                        } else if (action.equals("getMySliderCheckList")) {
                            apiPath = "check/mission/slider";
                        } else if (action.equals("joinCheck")) {
                            apiPath = "check/mission/join";
                        } else if (action.equals("sendMessage")) {
                            apiPath = "msg/send";
                        } else if (action.equals("getBlogList")) {
                            apiPath = "blog/article/list";
                        } else if (action.equals("getMyLikeList")) {
                            apiPath = "social/content/praise/list";
                        } else if (action.equals("getMyCommentList")) {
                            apiPath = "social/content/comment/list";
                        } else if (action.equals("getMyLikeListNew")) {
                            apiPath = "social/praise/message";
                        } else if (action.equals("getMyCommentListNew")) {
                            apiPath = "social/comment/message";
                        } else if (action.equals("delMyLikeList")) {
                            apiPath = "social/delete/praise/message";
                        } else if (action.equals("delMyCommentList")) {
                            apiPath = "social/delete/comment/message";
                        } else if (action.equals("getMyFavoriteList")) {
                            apiPath = "social/content/collection/list";
                        } else if (action.equals("getUserPointsList")) {
                            apiPath = "user/point/list";
                        } else if (action.equals("uploadUserLocation")) {
                            apiPath = "user/position";
                        } else if (action.equals("getStatistics")) {
                            apiPath = "social/statistic/list";
                        } else if (action.equals("getTrailList")) {
                            apiPath = "data/trail";
                        } else if (action.equals("mainGetRank")) {
                            apiPath = "data/extend";
                        } else if (action.equals("getMinuteDataCount")) {
                            apiPath = "data/activity/minute/itemcount";
                        } else if (action.equals("sendEmergencySosMsg")) {
                            apiPath = "sos/emergency/send";
                        } else if (action.equals("gethealthevaluationscore")) {
                            apiPath = "health/research/get";
                        } else if (action.equals("getacmewayhealthevaluationscore")) {
                            apiPath = "health/acmeway";
                        } else if (action.equals("sethealthevaluationscore")) {
                            apiPath = "health/research/set";
                        } else if (action.equals("uploadgpsinfo")) {
                            apiPath = "data/gps/set";
                        } else if (action.equals("gettrackrecord")) {
                            apiPath = "data/trail";
                        } else if (action.equals("getGPSDataSet")) {
                            apiPath = "data/gps/get";
                        } else if (action.equals("getContactInfo")) {
                            apiPath = "sos/emergency/get";
                        } else if (action.equals("updateContactInfo")) {
                            apiPath = "sos/emergency/set";
                        } else if (action.equals("removeContactInfo")) {
                            apiPath = "sos/emergency/remove";
                        } else if (action.equals("getHealthIndex")) {
                            apiPath = "health/index/detail";
                        } else if (action.equals("getMonthlyHealthIndex")) {
                            apiPath = "health/index/calendar";
                        } else if (action.equals("getHealthIndexList")) {
                            apiPath = "health/index/pager";
                        } else if (action.equals("getHealthIndexListNew")) {
                            apiPath = "health/challenge/chart";
                        } else if (action.equals("deleteTip")) {
                            apiPath = "social/content/delete";
                        } else if (action.equals("sendMacAddress")) {
                            apiPath = "user/wechat/device";
                        } else if (action.equals("PhoneBindVeriCodeReq")) {
                            apiPath = "auth/captcha";
                        } else if (action.equals("PhoneBindReq")) {
                            apiPath = "user/phone/bind";
                        } else if (action.equals("PhoneChangeReq")) {
                            apiPath = "user/phone/change";
                        } else if (action.equals("SocialNewUserHomeReq")) {
                            apiPath = "member/info";
                        } else if (action.equals("followUser")) {
                            apiPath = "follow/add";
                        } else if (action.equals("cancelFollowUser")) {
                            apiPath = "follow/cancel";
                        } else if (action.equals("requestFriendList")) {
                            apiPath = "follow/both";
                        } else if (action.equals("addBatch")) {
                            apiPath = "check/mission/batchjoin";
                        } else if (action.equals("requestCheckTagList")) {
                            apiPath = "check/tags";
                        } else if (action.equals("requestCreateCheck")) {
                            apiPath = "check/mission/add";
                        } else if (action.equals("requestCheckDetail")) {
                            apiPath = "check/mission/detail";
                        } else if (action.equals("requestQuickCheck")) {
                            apiPath = "check/mission/in";
                        } else if (action.equals("requestCheckTipList")) {
                            apiPath = "check/mission/article";
                        } else if (action.equals("requestGroupTipList")) {
                            apiPath = "group/article";
                        } else if (action.equals("requestEditCheck")) {
                            apiPath = "check/mission/edit";
                        } else if (action.equals("submitCrashReport")) {
                            apiPath = "notice/crashreport";
                        } else if (action.equals("HealthIndexAvgValueReq")) {
                            apiPath = "health/challenge/get";
                        } else if (action.equals("requestCreateGroup")) {
                            apiPath = "group/add";
                        } else if (action.equals("requestGroupInviteFriends")) {
                            apiPath = "group/invite";
                        } else if (action.equals("requestGroupMemberList")) {
                            apiPath = "group/members";
                        } else if (action.equals("requestGroupListInfo")) {
                            apiPath = "group/my";
                        } else if (action.equals("requestGroupDetails")) {
                            apiPath = "group/info";
                        } else if (action.equals("requestEditGroupInfo")) {
                            apiPath = "group/edit";
                        } else if (action.equals("requestDelGroupMembers")) {
                            apiPath = "group/memberdelete";
                        } else if (action.equals("requestDelGroup")) {
                            apiPath = "group/delete";
                        } else if (action.equals("requestQuitGroup")) {
                            apiPath = "group/quit";
                        } else if (action.equals("uploadAlarmConnectionStatus")) {
                            apiPath = "trink/report";
                        } else if (action.equals("requestAlarmConnectionStatus")) {
                            apiPath = "trink/status";
                        } else if (action.equals("getNewPlusyouList")) {
                            apiPath = "user/plus";
                        } else if (action.equals("getCityAqi")) {
                            apiPath = "weather/aqi";
                        } else if (action.equals("reportMyLostedDevice")) {
                            apiPath = "lost/report";
                        } else if (action.equals("reqFoundMyDeviceDetails")) {
                            apiPath = "lost/my";
                        } else if (action.equals("reqAllLostedDevicesList")) {
                            apiPath = "lost/data";
                        } else if (action.equals("reportFoundDevice")) {
                            apiPath = "lost/found";
                        } else if (action.equals("getClockFaceListV2")) {
                            apiPath = "file/getface";
                        } else if (action.equals("updateUserClockFace")) {
                            apiPath = "file/saveface";
                        } else if (action.equals("editPills")) {
                            apiPath = "pill/editpill";
                        } else if (action.equals("editPillRemind")) {
                            apiPath = "pill/editreminder";
                        } else if (action.equals("getAllPills")) {
                            apiPath = "pill/allpill";
                        } else if (action.equals("deletePiill")) {
                            apiPath = "pill/deletepill";
                        } else if (action.equals("deletePiillRemind")) {
                            apiPath = "pill/deletereminder";
                        } else if (action.equals("getTodayRemind")) {
                            apiPath = "pill/today";
                        } else if (action.equals("getRemindHistory")) {
                            apiPath = "pill/history";
                        } else if (action.equals("getAllRemind")) {
                            apiPath = "pill/allreminder";
                        } else if (action.equals("comfirmRemind")) {
                            apiPath = "pill/confirm";
                        } else {
                            // unknown request, drop it
                            requestQueue.poll();
                            // An unmapped action is dropped without a callback and the next
                            // request is tried.
                            start();
                            return;
                        }
                        // The token goes in the query, and the reply routes in requestRunnable
                        // match on these path-plus-?access_token prefixes.
                        path = apiPath + "?access_token=" + AppContext.getInstance().accessToken;
                    }
                    requestUrl = mServerBaseUrl + path;
                    // Stored on the request, where requestRunnable compares it only for a log
                    // line.
                    request.requestUrl = requestUrl;
                    try {
                        GsonBuilder gb = new GsonBuilder();
                        // Gson is set to include only @Expose fields. Plain map entries are still
                        // written, but any model object nested in params contributes only its
                        // @Expose fields.
                        gb.excludeFieldsWithoutExposeAnnotation();
                        String paramString = gb.create().toJson(paramMap);
                        DebugLog.debugInfo(TAG, "Url: " + mServerBaseUrl + ", request: " + action);
                        Map<String, String> params = buildRequestParams(paramString, requestUrl);
                        requestBody = new JSONObject(params).toString();
                        // Marked in progress before the thread starts. If building the envelope
                        // throws, nothing is sent and the head waits for the next start().
                        requestInProgress = true;
                        new Thread(requestRunnable).start();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (1 == request.requestType) {
                    handleImageRequest(request);
                }
            }
        }
    }

    /**
     * Counts repeated upload attempts for the head image after NonRepeatableRequestException. With
     * a limit of 10, an image is tried at most ten times before it is dropped.
     */
    private int imageRetryCount = 0;
    private int maxImageRetries = 10;

    /**
     * Compresses the head request's bitmap, as PNG when flags is 0 and as JPEG otherwise, and
     * uploads it from the thread that called start(). A request of another type, one without a
     * bitmap, or one whose compression gives no bytes is dropped and the next request started.
     */
    private void handleImageRequest(ApiRequest r) {

        if (null == r || 1 != r.requestType) {
            requestQueue.poll();
            start();
        } else {
            Bitmap bitmap = r.bitmap;
            int pictureType = r.flags;
            if (null == bitmap) {
                requestQueue.poll();
                start();
            } else {
                if (null != bitmap) {
                    byte[] imageBytes = null;
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    if (0 == pictureType) format = Bitmap.CompressFormat.PNG;
                    imageBytes = ClingUtils.compressBitmap(bitmap, format);
                    if (null != imageBytes)
                        uploadImageBytes(pictureType, imageBytes, r);
                    else {
                        requestQueue.poll();
                        start();
                    }
                }
            }
        }
    }

    /**
     * Success drops the head and starts the next request. NonRepeatableRequestException keeps the
     * head and calls start(), which compresses and uploads it again, until the tenth failure drops
     * it. Any other exception drops it at once. None of these paths calls the request's callback
     * here.
     */
    private void uploadImageBytes(int pictureType, byte[] imageBytes, ApiRequest r) {
        try {
            PictureUploader.uploadPicture(pictureType, imageBytes, deviceId, clientVersion, r);
            if (null != requestQueue) {
                requestQueue.poll();
                start();
            }
            imageRetryCount = 0;
        } catch (NonRepeatableRequestException e) {
            e.printStackTrace();

            imageRetryCount++;
            if (imageRetryCount < maxImageRetries) {
                DebugLog.debugInfo(TAG, "upload image retry again");
                if (null != requestQueue) {
                    start();
                }
            } else if (null != requestQueue) {
                imageRetryCount = 0;
                requestQueue.poll();
                start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != requestQueue) {
                requestQueue.poll();
                start();
            }
        }
    }

    public void startImageUpload() {

    }

    /**
     * Sends one request outside the queue, using the shared requestUrl and requestBody. Only
     * getAccessToken, uploadImage and submitCrashReport have paths; any other name posts to the
     * bare base URL. requestRunnable still peeks the queue head, so the reply is routed by this
     * URL but finished against whatever the head is.
     */
    @Deprecated
    public void start(String request, Map<String, Object> paramMap) {
        String url = "";
        Gson gson;
        GsonBuilder gb = new GsonBuilder();
        gb.excludeFieldsWithoutExposeAnnotation();
        gson = gb.create();

        if (request.equals("getAccessToken")) {
            url = "auth/token";
        } else if (request.equals("uploadImage")) {
            url = "file/picture/upload?access_token=" + AppContext.getInstance().accessToken;

        } else if (request.equals("submitCrashReport")) {
            url = "notice/crashreport?access_token=" + AppContext.getInstance().accessToken;

        }

        requestUrl = mServerBaseUrl + url;
        String paramString = gson.toJson(paramMap);

        if (null == deviceId || 0 >= deviceId.length() || 0 == deviceId.compareToIgnoreCase("null"))
            deviceId = defaultDeviceId;

        Map<String, String> params = null;

        try {
            params = buildRequestParams(paramString, requestUrl);
            JSONObject json = new JSONObject(params);

            requestBody = json.toString();
            json = null;
            new Thread(requestRunnable).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as an error with no throwable, so a dropped head gets onFailure(null).
     */
    private void failRequest() {
        handleRequestError((Throwable)null);
    }

    /**
     * When shouldRetry schedules a retry, the head stays queued. Otherwise the head is polled, the
     * next request started and the dropped request's callback given the error. requestInProgress
     * is cleared in both cases.
     */
    private void handleRequestError(Throwable error) {
		if (error != null)
        	error.printStackTrace();
		
        if (!shouldRetry()) {
            if (null != requestQueue) {
                ApiRequest finishedRequest = requestQueue.poll();
                start();

                if (finishedRequest != null && finishedRequest.callback != null) {
					DebugLog.info(TAG, "cling network failed with exception for request: " + finishedRequest.action);
                	finishedRequest.callback.onFailure(finishedRequest, error);
                }
            }
			
            if (null != error)
            	DebugLog.warn(TAG, "cling network failed with exception: %s, ex: %s, cause: %s, msg: %s", requestUrl, error, error.getCause(), error.getMessage());
        }
        requestInProgress = false;
    }

    /**
     * Only data/activity2 and data/chart/set are retried. The counter sets the delay in seconds:
     * the first retry comes after 1 s, then 2 s, up to 6 s for the sixth, after which the head
     * fails. Both counters reset when a new batch or day is built.
     */
    private boolean shouldRetry() {
        boolean retry = false;
        int retrycount = 0;
        if (activityRetryCount <= maxRetries &&
                requestUrl.startsWith(mServerBaseUrl + "data/activity2?access_token")) {
            retry = true;
            activityRetryCount++;
            retrycount = activityRetryCount;
        } else if (dayTotalRetryCount <= maxRetries &&
                requestUrl.startsWith(mServerBaseUrl + "data/chart/set")) {
            retry = true;
            dayTotalRetryCount++;
            retrycount = dayTotalRetryCount;
        }
        if (retry) {
            DebugLog.debugInfo(TAG, "retry: %s, times:%d", requestUrl, retrycount);
            // The delayed retryRunnable resends the head; this worker thread ends without polling
            // it.
            handler.postDelayed(retryRunnable, retrycount * 1000);
        }
        return retry;
    }

    /**
     * Adds the signed Cling headers: JSON content type, device id, a timestamp in seconds, device
     * model, app version name, the pass derived from these, and the User-Agent, plus SDK markers
     * and the app id in SDK mode. If the package lookup fails, no header is set at all.
     */
    private void applyHeaders(URLConnection connection) {
        if (null == deviceId || 0 >= deviceId.length() || 0 == deviceId.compareToIgnoreCase("null"))
            deviceId = defaultDeviceId;

        PackageManager manager = this.getPackageManager();

        try {
            String appVERSION = manager.getPackageInfo(this.getPackageName(), 0).versionName;

            long TimeStamp = TimeUtils.nowSeconds();
            String clingPass = buildClientPass(deviceId, TimeStamp, appVERSION);

            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Cling-MId", deviceId);
            connection.setRequestProperty("Cling-Time", String.valueOf(TimeStamp));
            connection.setRequestProperty("Cling-M", Build.MODEL);

            connection.setRequestProperty("Cling-AV", appVERSION);
            connection.setRequestProperty("Cling-Pass", clingPass);
            connection.setRequestProperty("User-Agent", userAgent);

            if (ClingUtils.sdkMode) {
                connection.setRequestProperty("Cling-Third", "SDK");
                if (appId != null && appId.length() > 0) {
                    connection.setRequestProperty("Cling-AppId", appId);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives the Cling-Pass header from the device id, timestamp and app version. In SDK mode it
     * is the MD5 hex of a Base64 text that joins the udid, the fixed salt, the time and the
     * version. Otherwise it is the MD5 hex of the Base64 udid, the fixed pass id and the Base64
     * time joined by dashes, then Base64-encoded again and upper-cased. A null device id gives
     * null.
     */
    private String buildClientPass(String mid, long timestamp, String appVersion) {
        String clingPass = null;
        if (null == mid) return clingPass;

        String PASSID = "YOUR_PASS_ID";
        if (ClingUtils.sdkMode) {
        	String passText = Base64.encodeToString((
        		"udid:" + mid + "#salt:" + "YOUR_PASS_SALT" + "#time:" + timestamp + "#av:" + appVersion).getBytes()
        	, Base64.NO_WRAP);
        	
        	clingPass = ClingUtils.md5Hex(passText);
        } else {
            String encodedUdid = Base64.encodeToString(mid.getBytes(), Base64.NO_WRAP);
            String encodedTime = Base64.encodeToString(String.valueOf(timestamp).getBytes(), Base64.NO_WRAP);

            String passDigest = ClingUtils.md5Hex(encodedUdid + "-" + PASSID + "-" + encodedTime);
            clingPass =  Base64.encodeToString(passDigest.getBytes(), Base64.NO_PADDING);
            clingPass = clingPass.toUpperCase(Locale.US);
        }

        return clingPass;
    }

    /**
     * Older signature: HMAC-SHA1 with a fixed key over the device id, client version, params and
     * timestamp, concatenated without separators.
     */
    public static String createSignatureWithParamStringOld(String paramString, String timestamp) {
        return hmacSha1("YOUR_LEGACY_SIGNATURE_KEY", deviceId + clientVersion + paramString + timestamp);
    }
    
    /**
     * Signs the request for buildRequestParams. SDK mode keys the HMAC with appSecret (empty when
     * not registered) over appId|udid|clientVersion|timestamp|salt|params; otherwise a fixed key
     * is used over clientVersion|Base64(udid)|timestamp|salt|params. For example, clientVersion
     * A9_2.1_35 and timestamp 1700000000 give A9_2.1_35|<Base64 udid>|1700000000|<salt>|<params>.
     */
    public static String createSignatureWithParamString(String paramString, String timestamp) {
        String key = "YOUR_SIGNATURE_KEY";
        String salt = "YOUR_SIGNATURE_SALT";
        if (ClingUtils.sdkMode) {
            key = appSecret;
            salt = "YOUR_SDK_SIGNATURE_SALT";
            if (key == null) key = "";
        }

        String sigString = null;
        if (ClingUtils.sdkMode) {
        	String clingAppId = ClingNetWorkService.appId;
        	if (clingAppId == null) clingAppId = "";

		 	sigString = clingAppId + "|" + deviceId + "|" + clientVersion + "|"
                    + timestamp + "|" + salt + "|" + paramString;
        } else {
        	String udid = Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP);

		 	sigString = clientVersion + "|" + udid + "|"
                    + timestamp + "|" + salt + "|" + paramString;
		}

        return hmacSha1(key, sigString); 
	}

	/**
	 * HMAC-SHA1 over the UTF-8 bytes of value, keyed by the UTF-8 bytes of key, returned as Base64
	 * without line breaks. Any exception yields an empty digest.
	 */
	private static String hmacSha1(String key, String value) {
	   String type = "HmacSHA1";
	   String digest = "";

	   try {
	       byte[] bytes = key.getBytes("UTF-8");
	   
	       SecretKeySpec secret = new SecretKeySpec(bytes, type);

	       Mac mac = Mac.getInstance(type);
	       mac.init(secret);
	       
	       byte[] text = value.getBytes("UTF-8");
	       byte[] digestText = mac.doFinal(text);
	       
	       digest = Base64.encodeToString(digestText, Base64.NO_WRAP);
	    } catch (Exception e) {
	    	
	    }
	   
	   return digest;
	}
        
    /**
     * A null request only starts the worker. A request whose URL equals a queued one, ignoring
     * case, is not added, so each URL is queued once; queued requests therefore need requestUrl
     * set.
     */
    public synchronized void addSimpleRequest(ApiRequest r) {
    	if (r == null) {
    		startSimpleIfFirst();
    		return;
    	}

        DebugLog.debugInfo(TAG, "addSimpleRequest() entered, request: " + r.action);
        if (simpleQueue.size() > 0) {
            for (ApiRequest ar : simpleQueue) {
                if (ar.requestUrl.equalsIgnoreCase(r.requestUrl)) {
                    startSimpleIfFirst();
                    return;
                }
            }
        }

        if (simpleQueue.offer(r)) {
            DebugLog.debugInfo(TAG, "requestSimpleQueue offer request entered, size=" + simpleQueue.size());
            startSimpleIfFirst();
        }
    }

    /**
     * A worker is started only when the queue holds exactly one request. The worker polls before
     * sending, so a request added while another is in flight also finds one entry and starts its
     * own thread; simple requests can therefore run in parallel.
     */
    private void startSimpleIfFirst() {
    	if (1 == simpleQueue.size()) 
            startSimple();
    }

    public synchronized void startSimple() {
        DebugLog.debugInfo(TAG, "startSimple entered, size=" + simpleQueue.size());
        if (null != simpleQueue && 1 <= simpleQueue.size()) {
            if (null != simpleQueue && 1 <= simpleQueue.size()) {
                new Thread(simpleRunnable).start();
            }
        }
    }

    /**
     * Polls one request and POSTs it with its own headers and no body through a new
     * DefaultHttpClient, using the current timeouts and browser-compatible cookies. The next
     * request is started before the callback runs. On 200 onHttpResponse gets the open response;
     * otherwise onFailure gets the status code as text, or the exception.
     */
    Runnable simpleRunnable = new Runnable() {
        @Override
        public void run() {
            if ((null != simpleQueue) && simpleQueue.size() >= 1) {
                ApiRequest r = simpleQueue.poll();
                // A request without a URL is skipped with no callback.
                if (null == r.requestUrl) {
                    startSimple();
                    return;
                }
                r.requestUrl = r.requestUrl.replace(" ", "%20");
                DebugLog.debugInfo(TAG, "simple try to request url: " + r.requestUrl);

                if (null != r.requestUrl && 0 < r.requestUrl.length()) {
                    HttpClient httpclient = null;
                    try {
                        HttpPost httppost = new HttpPost(r.requestUrl);
                        httpclient = new DefaultHttpClient();

                        if (r.headers != null) {
                            final Iterator<String> keys;
                            keys = r.headers.keySet().iterator();
                            while (keys.hasNext()) {
                            	String key = keys.next();
                                final String value = r.headers.get(key);
                                httppost.addHeader(key, value);
                            }
                        }

                        httpclient.getParams().setParameter("http.connection.timeout", connectTimeout);
                        httpclient.getParams().setParameter("http.socket.timeout", readTimeout);
                        HttpClientParams.setCookiePolicy(httpclient.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);

                        HttpResponse response = httpclient.execute(httppost);
                        DebugLog.debugInfo(TAG, "simple network status: %d ",
                                response.getStatusLine().getStatusCode());
                        if (response.getStatusLine().getStatusCode() == 200) {

                            DebugLog.debugInfo(TAG, "simple Network succeed for url: " + r.requestUrl);
                            startSimple();
                            if (r != null) {
                            	ResponseCallback cb = r.callback;
                            	if (cb != null)
                            		cb.onHttpResponse(r, response);
                            }

                        } else {
                            DebugLog.debugInfo(TAG, "simple Network failed for url: " + r.requestUrl +
                                    ", response: " + response.getStatusLine().getReasonPhrase());
                            startSimple();
                            if (r != null) {
                            	if (r.callback != null)
                            		r.callback.onFailure(r, String.valueOf(response.getStatusLine().getStatusCode()));
                            }
                        }

                        response = null;
                        httppost = null;
                    } catch (Exception e) {
                        if (null != simpleQueue) {
                            startSimple();
                            if (r != null) {
                                if (r.callback != null) {
                        			DebugLog.info(TAG, "simple network failed with exception for request: " + r.action);
                            		r.callback.onFailure(r, e);
                                }
                            }
                        }
                        DebugLog.info(TAG, "simple network failed with exception: " + e);
                        e.printStackTrace();
                    } finally {
                        httpclient = null;
                        r = null;
                    }
                }
            }
        }
    };

    /**
     * Polls one download and skips an address that is null, the text null, or 4 characters or
     * fewer. On 200, addresses recognised as images are read whole, cached with thumbnails and
     * handed to onNotify as bytes; other 200 replies go to onHttpResponse unread. Other statuses
     * get no callback, IO and out-of-memory errors get onFailure, and the next download is started
     * in each case.
     */
    private Runnable fileDownloadRunnable = new Runnable() {

        @Override
        public void run() {
            if (null != fileDownloadQueue) {
                if (fileDownloadQueue.size() >= 1) {
                    ApiRequest r = fileDownloadQueue.poll();
                    if (null == r.requestUrl || 0 == r.requestUrl.compareToIgnoreCase("null")
                            || 4 >= r.requestUrl.length()) {
                        startFileDownload();
                        return;
                    }
                    r.requestUrl = r.requestUrl.replace(" ", "%20");
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(r.requestUrl);
                    HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);
                    try {
                        HttpResponse response = httpclient.execute(request);

                        if (response.getStatusLine().getStatusCode() == 200) {
                            if (ImageThumbnailCache.isImageFile(r.requestUrl)) {
                                byte[] data = EntityUtils.toByteArray(response.getEntity());
                                ImageThumbnailCache.saveImageCache(r.requestUrl, data);
                                ImageThumbnailCache.saveThumbnails(r.requestUrl, data);
                                if (r.callback != null)
                                    r.callback.onNotify(r, data);
                            } else if (r.callback != null) {
                                r.callback.onHttpResponse(r, response);
                            }
                        }

                    } catch (final OutOfMemoryError e) {
                        e.printStackTrace();
                        notifyCallback(r, e);
                    } catch (final ClientProtocolException e) {
                        e.printStackTrace();
                        notifyCallback(r, e);
                    } catch (final IOException e) {
                        e.printStackTrace();
                        notifyCallback(r, e);
                    }
                }
                startFileDownload();
            }
        }
    };

    public synchronized void addFileDownloadRequest(ApiRequest req) {
        addFileDownloadRequest(req, true);
    }

    /**
     * Locks the queue itself as well as the service. A null request only restarts a pending
     * download, and a worker starts when the new entry is the only one.
     */
    public synchronized void addFileDownloadRequest(ApiRequest req, boolean forceOverwrite) {
        synchronized (fileDownloadQueue) {
            if (null == req) {
                if (fileDownloadQueue.size() >= 1)
                    startFileDownload();
                return;
            }

            if (fileDownloadQueue.offer(req)) {
                DebugLog.debugInfo(TAG, "requestFileDownloadQueue offer request entered, size=" + fileDownloadQueue.size());
                if (1 == fileDownloadQueue.size())
                    startFileDownload();
            }
        }
    }

    public void startFileDownload() {
        if ((null != fileDownloadQueue) && fileDownloadQueue.size() >= 1) {
            if (null != fileDownloadQueue && 1 <= fileDownloadQueue.size())
                new Thread(fileDownloadRunnable).start();
        }
    }

    /**
     * Reports a download error through onFailure when a callback exists.
     */
    private void notifyCallback(ApiRequest r, Object obj) {
        if (r != null && r.callback != null)
            r.callback.onFailure(r, obj);
    }

    /**
     * Collects the current profile's id, email and nickname, the app version as name(code) (or the
     * text null), the device info, and the OS model and release, then queues a crash report. A
     * profile must be set.
     */
    public void sendCrashReport(String content) {
        UserProfileModel upm = AppContext.getInstance().getProfile();
        String appVERSION = "null";

        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            appVERSION = info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String clingVersion = AppContext.getInstance().getDeviceInfoContext().toString();

        String androidInfo = "Android: \n"
                + "Product Model: " + android.os.Build.MODEL + ", SDK: " + android.os.Build.VERSION.SDK_INT
                + ", Ver: " + android.os.Build.VERSION.RELEASE;
        long now = TimeUtils.nowMillis() / 1000;
        sendCrashReport(upm.mMemberId, upm.mMemberEmail, upm.mMemberNickName, now, appVERSION, clingVersion, androidInfo, content, null);
    }

    /**
     * Queued as submitCrashReport with the access token; the iosver key carries the Android info
     * text.
     */
    public void sendCrashReport(int userId, String strEmail, String strNickname, long timestamp, String appVERSION, String clingVersion, String androidInfo, String content, ResponseCallback callback) {

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("userid", userId);
        paramMap.put("name", strEmail);
        paramMap.put("nickname", strNickname);
        paramMap.put("timestamp", timestamp);
        paramMap.put("appver", appVERSION);
        paramMap.put("devver", clingVersion);
        paramMap.put("iosver", androidInfo);
        paramMap.put("content", content);

        ApiRequest request = new ApiRequest("submitCrashReport", paramMap, null);
        try {
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the whole file into memory on a new thread, writes it to saveFile and broadcasts
     * ACTION_NETWORK_APK_DOWNLOADED. A failed download is only printed, and no broadcast is sent.
     */
    public void startDownloadApk(final String fileUrl, final long timeStamp, final String saveFile, final FileDownloader.DownloadListener listener) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                FileDownloader downloader = new FileDownloader();
                downloader.setListener(listener);

                try {
                    InputStream input = downloader.openStream(fileUrl);
                    byte[] buffer = downloader.readBufferedWithProgress(input);
                    ClingUtils.saveFile(saveFile, buffer);

                    Intent mIntent = new Intent(ACTION_NETWORK_APK_DOWNLOADED);
                    sendBroadcast(mIntent);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the almanac download address from the last stored position. A latitude outside -90 to
     * 90 or a longitude outside -180 to 180 is replaced by the fixed values 30 and 115, and
     * coordinates are written with six decimals.
     */
    public void startDownloadAlmanac(final FileDownloader.DownloadListener listener) {
        PreferenceHelper pph = PreferenceHelper.getInstance();
        double lat = pph.getLastUserLatitude();
        double lng = pph.getLastUserLongitude();


        if (lat < -90 || lat > 90)
            lat = 30;
        if (lng < -180 || lng > 180)
            lng = 115;
        String url = String.format("http://online-live1.services.u-blox.com/GetOnlineData.ashx?token=YOUR_UBLOX_TOKEN;gnss=gps;datatype=eph,alm,aux,pos;lat=%.6f;lon=%.6f;alt=0.000000;pacc=999999.000000", lat, lng
        );

        DebugLog.debugInfo(TAG, "try to get almanac from url: " + url);
        startDownloadFile(url, listener);
    }

    /**
     * Skips a null or empty address. Otherwise it runs the download on a new thread with the
     * caller's listener attached; the bytes read are not kept by this method.
     */
    public void startDownloadFile(final String url, final FileDownloader.DownloadListener listener) {
        if (!TextUtils.isEmpty(url)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    FileDownloader downloader = new FileDownloader();
                    downloader.setListener(listener);

                    try {
                        InputStream input = downloader.openStream(url);
                        downloader.readBufferedWithProgress(input);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Sends up to 500 alarm connection rows not yet uploaded, with no callback. The trink/report
     * reply marks them uploaded through the timestamps on the tag.
     */
    public void uploadDirtyBleConnectionList() {
		if(ClingDatabase.getInstance() != null)
		{
			ArrayList<ClingBleAlarmConnectionModel> listModel = ClingDatabase.getInstance().getUnuploadedBleAlarms(500);
			if(listModel != null && listModel.size() > 0)
			{
				uploadAlarmConnectionStatusList(listModel, null);
			}
		
		}
    }
}
