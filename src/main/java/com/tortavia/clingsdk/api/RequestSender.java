/*
 * Queues API requests and sends the one at the head of the queue as a JSON POST on a background
 * thread, then hands the parsed reply or a failure to that request's callback. processNextRequest
 * maps the request action to an endpoint path and starts sendRequestTask. That task picks
 * timeouts, calls post, parses the JSON reply into a map, and polls the queue and calls
 * processNextRequest again so the next request starts. post sets headers through applyHeaders and
 * builds the body with buildJsonBody, which wraps the serialized params with device id, version,
 * timestamp and an HMAC-SHA1 signature from computeSignature. init must run first because headers
 * and params read the stored context, app id and secret.
 */
package com.tortavia.clingsdk.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tortavia.clingsdk.network.ApiRequest;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;
import com.tortavia.clingsdk.network.ResponseCallback;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.NetworkUtil;
import com.tortavia.clingsdk.util.TimeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is used to send request to server.
 * When it is used, the method init() must be called to initialize parameters.
 */
public class RequestSender {
    private static final String TAG = RequestSender.class.getSimpleName();

    /**
     * Device id shared by all instances. applyHeaders fills it lazily from TelephonyManager. It
     * falls back to unknownDeviceId when the value is missing, empty or the text "null" in any
     * case, or when reading it throws SecurityException.
     */
    private static String deviceId;
    private static String unknownDeviceId = "unknown";

    /**
     * These are millisecond timeouts handed to HttpURLConnection. sendRequestTask rewrites both
     * before each post, so the fields hold the choice made for the most recent request.
     */
    private int connectTimeout = ClingNetWorkService.NETWORK_TIMEOUT_SHORT;
    private int readTimeout = ClingNetWorkService.NETWORK_TIMEOUT_SHORT;
    private static String appId = null;
    private static String appSecret = null;
    private final String sdkUserAgentPrefix = "Cling_android/java 1.4/";
    private static String userAgent = null;
    /**
     * FIFO of pending requests. The head stays in the queue while it is being sent, and the
     * completion paths poll it off before starting the next one.
     */
    private ArrayBlockingQueue<ApiRequest> requestQueue = null;

    private static Context appContext = null;
    /**
     * Prefix of every endpoint URL. sendRequestTask also matches URLs against it to choose the
     * login timeout, so changing it affects both the target and the timeout choice.
     */
    public static String BASE_URL = "http://server.example:8072/";


    /**
     * Stores the application context, app id and secret used by the requests.
     */
    public static void init(Context context, String strAppId, String strSecret) {
        // The application context outlives any Activity passed in, so the static field does not
        // keep one alive. applyHeaders and buildParams dereference it, so they need init to have
        // run.
        appContext = context.getApplicationContext();
        appId = strAppId;
        appSecret = strSecret;
    }

    /**
     * Starts the request at the head of the queue on a new thread.
     */
    public synchronized void processNextRequest() {
        DebugLog.debugInfo(TAG, "start entered, size=" + (requestQueue == null ? 0 : requestQueue.size()));
        // A null or empty queue ends the chain of recursive calls.
        if (requestQueue == null || requestQueue.size() < 1) {
            return;
        }

        // peek leaves the request in place. The worker thread reads the head again and removes it
        // only when it finishes.
        ApiRequest request = requestQueue.peek();
        // Only type 0 starts an HTTP send. For type 1 nothing is started and the head is left in
        // the queue.
        if (request.requestType == 0) {
            String strAction = request.action;
            // A request with no action, or with an unknown one as at the else branch, is dropped
            // without any callback, and the method moves on to the next one.
            if (strAction == null) {
                requestQueue.poll();
                processNextRequest();
                return;
            }

            String strAPIName = "";
            // Example: action "signInRequest" gives requestUrl BASE_URL + "auth/email/login", and
            // "signOutRequest" gives BASE_URL + "auth/logout".
            if (strAction.equals("signInRequest")) {
                strAPIName = "auth/email/login";
            } else if (strAction.equals("signOutRequest")) {
                strAPIName = "auth/logout";
            } else {
                requestQueue.poll();
                processNextRequest();
                return;
            }

            request.requestUrl = BASE_URL + strAPIName;
            // The thread runs the shared sendRequestTask, which reads the queue head itself rather
            // than receiving this request.
            new Thread(sendRequestTask).start();
        } else if (request.requestType == 1) {
        }
    }

    /**
     * Worker body for one send. After a reply it removes the head and starts the next request
     * before invoking the callback, so callbacks run on this worker thread while the following
     * request may already be in flight.
     */
    Runnable sendRequestTask = new Runnable() {
        @Override
        public void run() {
            byte[] result = null;
            ApiRequest request = requestQueue.peek();

            // Returns without polling or calling back, leaving the queue unchanged.
            if (request == null || request.requestUrl == null) {
                DebugLog.warn(TAG,"no request or url");
                return;
            }

            if (!NetworkUtil.isNetworkAvailable(ClingUtils.getAppContext())) {
                DebugLog.debugInfo(TAG, "Network is down!!!");
                // onNetworkUnavailable polls the head and reports onFailure with a null error.
                onNetworkUnavailable();
                return;
            }

            // Only spaces are escaped. For example "a b" becomes "a%20b", and every other
            // character passes through unchanged.
            String strURL = request.requestUrl.replace(" ", "%20");
            // login may take longer than other requests
            if (strURL.startsWith(BASE_URL + "auth/email/login")) {
                connectTimeout = ClingNetWorkService.NETWORK_TIMEOUT_LOGIN;
                readTimeout = ClingNetWorkService.NETWORK_TIMEOUT_LOGIN;
            } else {
                connectTimeout = ClingNetWorkService.NETWORK_TIMEOUT_SHORT;
                readTimeout = ClingNetWorkService.NETWORK_TIMEOUT_SHORT;
            }
            // post returns null on any failure, and in most of those cases it has already polled
            // the head and called onFailure itself.
            result = post(strURL, request.params);

            // post() has already failed and dropped a request it could not send
            if ((result == null || result.length <= 0) && requestQueue != null && requestQueue.peek() == request) {
                // Reached only while this request is still the head, for example after an HTTP 200
                // with an empty body. When post has already removed it, the peek check fails and
                // this block does not repeat the failure.
                requestQueue.poll();
                processNextRequest();
                if (request.callback != null) {
                    request.callback.onFailure(request, "got zero return.");
                }
                return;
            }

            try {
                // The byte array is decoded with the platform default charset, which is UTF-8 on
                // Android.
                String strResult = new String(result);
                JSONObject jsonResult = new JSONObject(strResult);
                HashMap<String, Object> response = new HashMap<String, Object>();

                // The whole JSON reply is flattened into the map given to onSuccess. status_code
                // is read only for logging, but a reply without it throws JSONException and is
                // treated as a failure.
                com.tortavia.clingsdk.json.JsonUtils.fillMapFromJson(jsonResult, response, null);
                String status = jsonResult.getString("status_code");

                DebugLog.debugInfo(TAG, "Status: " + status);
                if (strURL.startsWith(BASE_URL + "auth/logout")) {
                }

                if (requestQueue != null) {
                    // The poll happens after all parsing that can throw, so handleFailure in the
                    // catch below still removes this same request. Polling before the callback
                    // starts the next request whatever the callback does.
                    request = requestQueue.poll();
                    processNextRequest();

                    if (request != null) {
                        DebugLog.debugInfo(TAG, "Network succeed for url: %s, result: %s", strURL, strResult);
                        if(request.params!=null)
                        DebugLog.debugInfo(TAG, "Network succeed for request: %s", request.params.toString());

                        ResponseCallback callback = request.callback;
                        if (callback != null && strURL != null && strURL.length() > 0) {
                            try {
                                // A false return means the callback rejected the parsed map, so it
                                // also receives the raw body text through onErrorMessage.
                                if (!callback.onSuccess(request, response)) {
                                    callback.onErrorMessage(request, strResult);
                                }
                            } catch (Exception e) {
                                if ((request != null) && (request.callback != null)) {
                                    DebugLog.error(TAG, "onresponse exception for request: " + request.action + "\nexception: " + e.toString());
                                    request.callback.onFailure(request, e);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException exception) {
                // No poll has happened yet on this path, so handleFailure removes the request that
                // failed to parse.
                handleFailure(exception);
            }
        }
    };

    /**
     * Network-down path; the callback receives onFailure with a null Throwable.
     */
    private void onNetworkUnavailable() {
        handleFailure(null);
    }

    /**
     * Shared failure path. It removes the head, starts the next request, then reports to the
     * removed request's callback. With a null queue nothing is reported.
     */
    private void handleFailure(Throwable error) {
        if (error != null) {
            error.printStackTrace();
        }
        if (requestQueue != null) {
            ApiRequest request = requestQueue.poll();
            processNextRequest();
            if (request != null && request.callback != null) {
                DebugLog.info(TAG, "cling network failed with exception for request: " + request.action);
                request.callback.onFailure(request, error);
            }
        }
    }

    /**
     * Returns the response bytes only for HTTP 200. Otherwise it returns null after reporting the
     * failure itself, so callers must not report the same request twice.
     */
    private byte[] post(String urlString, Map<String, Object> request) {
        byte[] result = null;

        try {
            URL url = new URL(urlString);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Headers have to be set before getOutputStream, which opens the connection and sends
            // them.
            applyHeaders(conn);
            String strRequest = buildJsonBody(request);
            // A null body, from null params or any serialization error, fails the request before
            // anything is written.
            if (strRequest == null) {
                handleFailure(null);
                return null;
            }

            conn.setConnectTimeout(this.connectTimeout);
            conn.setReadTimeout(this.readTimeout);

            OutputStream out = conn.getOutputStream();
            out.write(strRequest.getBytes());
            out.flush();
            out.close();

            // Any status other than 200 counts as failure, including other 2xx codes such as 201.
            // onFailure gets a null error, and the next request starts after the disconnect.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DebugLog.warn(TAG, "request response code is " + conn.getResponseCode());

                if (requestQueue != null) {
                    ApiRequest apiRequest = requestQueue.poll();
                    if(apiRequest != null) {
                        if (apiRequest.callback != null) {
                            apiRequest.callback.onFailure(apiRequest, null);
                        }
                    }
                    conn.disconnect();
                    processNextRequest();
                }
            } else {
                result = new FileDownloader().readBufferedWithProgress(conn.getInputStream());
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            handleFailure(e);
        } catch (ProtocolException e) {
            e.printStackTrace();
            handleFailure(e);

        } catch (IOException e) {
            e.printStackTrace();
            handleFailure(e);
        }

        return result;
    }

    private String buildJsonBody(Map<String, Object> request) {
        String strRequest = null;

        try {
            if (request != null) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                Gson gson = gsonBuilder.create();

                String strJson = gson.toJson(request);
                Map<String, String> parameters = buildParams(strJson);

                JSONObject jsonParameters = new JSONObject(parameters);
                strRequest = jsonParameters.toString();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strRequest;
    }

    private void applyHeaders(URLConnection conn) {
        // An id that is empty or reads "null" in any case, such as "NULL", is fetched again.
        if (deviceId == null || deviceId.length() <= 0 || 0 == deviceId.compareToIgnoreCase("null")) {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                deviceId = tm.getDeviceId();
            } catch (SecurityException e) {
                deviceId = null;
            }

            if (deviceId == null || deviceId.length() <= 0
                    || 0 == deviceId.compareToIgnoreCase("null")) {
                deviceId = unknownDeviceId;
            }
        }

        // If the package lookup fails, none of the headers below are set, not even Content-Type,
        // yet post still sends the request.
        PackageManager pkManager = appContext.getPackageManager();
        try {
            PackageInfo pkInfo = pkManager.getPackageInfo(appContext.getPackageName(), 0);
            String appVersion = pkInfo.versionName;
            // The same seconds value goes into the Cling-Time header and into the Cling-Pass
            // token.
            long nowSeconds = TimeUtils.nowSeconds();

            String strPass = buildAuthToken(deviceId, nowSeconds, appVersion);

            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            conn.setRequestProperty("Cling-MId", deviceId);
            conn.setRequestProperty("Cling-Time", String.valueOf(nowSeconds));
            conn.setRequestProperty("Cling-M", Build.MODEL);
            conn.setRequestProperty("Cling-AV", appVersion);
            conn.setRequestProperty("Cling-Pass", strPass);
            conn.setRequestProperty("User-Agent", userAgent);

            // SDK mode adds the Cling-Third marker, and adds the app id only when it is non-empty.
            if (ClingUtils.sdkMode) {
                conn.setRequestProperty("Cling-Third", "SDK");
                if (appId != null && appId.length() > 0) {
                    conn.setRequestProperty("Cling-AppId", appId);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the value of the Cling-Pass header.
     */
    private String buildAuthToken(String udid, long timeNow, String appVersion) {
        // A null udid gives a null token. applyHeaders always passes a filled id because of its
        // fallback.
        if (udid == null) {
            return null;
        }
        String secret = "YOUR_AUTH_SECRET";
        String strPass = "";
        if (ClingUtils.sdkMode) {
            // SDK mode takes the Base64 of "udid:<id>#salt:<salt>#time:<seconds>#av:<version>" and
            // returns its MD5 hex.
            String passV = "udid:" + udid + "#salt:" + "YOUR_APP_SALT" + "#time:" + timeNow + "#av:" + appVersion;
            String passEncoded = Base64.encodeToString(passV.getBytes(), Base64.NO_WRAP);

            strPass = ClingUtils.md5Hex(passEncoded);
        } else {
            // Otherwise it Base64-encodes the udid and the decimal seconds, joins them around the
            // secret with "-", and takes the MD5 hex of that. That hex text is Base64-encoded
            // without padding and upper-cased.
            String passUdidEncoded = Base64.encodeToString(udid.getBytes(), Base64.NO_WRAP);

            String passTimeEncoded = Base64.encodeToString(String.valueOf(timeNow).getBytes(), Base64.NO_WRAP);
            String passText = passUdidEncoded + "-" + secret + "-"
                    + passTimeEncoded;
            String passDigest = ClingUtils.md5Hex(passText);

            String strPass64 = Base64.encodeToString(passDigest.getBytes(),
                    Base64.NO_PADDING | Base64.NO_WRAP);

            strPass = strPass64.toUpperCase(Locale.US);
        }
        return strPass;
    }

    /**
     * Builds the envelope map with udid, version, timestamp, signature, request_body, lang, av,
     * and AppId in SDK mode. It returns null when the package lookup fails.
     */
    private Map<String, String> buildParams(String request) {
        Map<String, String> params = null;

        // Same fallback as in applyHeaders, so the udid field and the signature never use an empty
        // id.
        if (deviceId == null || deviceId.length() <= 0 || 0 == deviceId.compareToIgnoreCase("null")) {
            deviceId = unknownDeviceId;
        }

        PackageManager pkManager = appContext.getPackageManager();
        try {
            PackageInfo pkInfo = pkManager.getPackageInfo(appContext.getPackageName(), 0);
            String clingAppVersion = pkInfo.versionName + "(" + pkInfo.versionCode + ")";
            // Example: Android 13, versionName "2.1" and versionCode 45 give version "A13_2.1_45"
            // and av "2.1(45)". A null versionName becomes "0" here but prints as "null" in av.
            String clingVersion = "A" + Build.VERSION.RELEASE + "_"
                    + ((pkInfo.versionName == null) ? "0" : pkInfo.versionName) + "_" + pkInfo.versionCode;
            String signature = null;
            String language = ClingUtils.getLanguageTag();

            // Only zh-CN and zh-TW pass through. Any other tag, for example "fr-FR", is sent as
            // "en-us".
            if (!language.equals("zh-CN") && !language.equals("zh-TW")) {
                language = "en-us";
            }

            // Read separately from the Cling-Time header, so the two values can differ if a second
            // boundary falls between the reads.
            String timeStamp = String.valueOf(TimeUtils.nowSeconds());

            params = new HashMap<String, String>();

            params.put("udid", deviceId);
            params.put("version", clingVersion);
            params.put("timestamp", timeStamp);

            // The signature covers the serialized body exactly as it is stored under request_body.
            signature = computeSignature(request, timeStamp, clingVersion);

            params.put("signature", signature);
            params.put("request_body", request);
            params.put("lang", language);
            params.put("av", clingAppVersion);

            if (ClingUtils.sdkMode && appId != null) {
                params.put("AppId", appId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Signs the request fields with HMAC-SHA1.
     */
    public static String computeSignature(String request, String timeStamp, String clingVersion) {
        String strSecret = "YOUR_APP_SECRET";
        String strUDSign = "YOUR_SIGN_KEY";

        // In SDK mode the key is the app secret from init, or an empty string if init received
        // null.
        if (ClingUtils.sdkMode) {
            strSecret = appSecret;
            strUDSign = "YOUR_SDK_SIGN_KEY";

            if (strSecret == null) {
                strSecret = "";
            }
        }

        String signatureText = null;

        // SDK layout is appId|udid|version|timestamp|signKey|body with the raw udid. The other
        // layout drops the appId and uses the Base64 udid. Example: appId "a1", udid "d", version
        // "A13_2.1_45" and timestamp "100" give "a1|d|A13_2.1_45|100|<key>|<body>".
        if (ClingUtils.sdkMode) {
            String appIdStr = appId;
            if (appIdStr == null) {
                appIdStr = "";
            }
            signatureText = appIdStr + "|" + deviceId + "|" + clingVersion + "|" + timeStamp + "|" + strUDSign + "|" + request;
        } else {
            String clingID = Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP);
            signatureText = clingVersion + "|" + clingID + "|" + timeStamp + "|" + strUDSign + "|" + request;
        }

        return hmacSha1(strSecret, signatureText);
    }

    /**
     * Returns the HMAC-SHA1 digest of the UTF-8 data, Base64-encoded without line breaks. Any
     * exception yields an empty string instead of throwing.
     */
    private static String hmacSha1(String secret, String data) {
        String result = "";

        try {
            byte[] key = secret.getBytes("UTF-8");

            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] signText = data.getBytes("UTF-8");
            byte[] digest = mac.doFinal(signText);

            result = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            result = "";
        }

        return result;
    }
}
