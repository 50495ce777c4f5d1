/*
 * Builds a parameter map for each server action, wraps it in an ApiRequest and hands it to the
 * ClingNetWorkService queue; results come back asynchronously through the ResponseCallback passed
 * to each call. Some requests about the signed-in user read the member id from the shared
 * AppContext profile. Those requests are dropped, with no callback, when that id is not positive.
 * A built-in callback chains the login flow: the email-login reply stores the member id and
 * request token and asks for an access token. The token reply then stores the access token and
 * login flag and fetches the profile.
 */
package com.tortavia.clingsdk.network;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.PreferenceHelper;
import com.tortavia.clingsdk.model.ClingFoundDeviceModel;
import com.tortavia.clingsdk.model.MinuteDataRequestParamModel;
import com.tortavia.clingsdk.model.UserProfile;
import com.tortavia.clingsdk.model.UserProfileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

@SuppressLint("DefaultLocale")
public class ClingApiClient {
    private static final String logTag = ClingApiClient.class.getSimpleName();
    /**
     * Target queue for every request; while it is null, sendRequest discards requests silently.
     */
    protected ClingNetWorkService service = null; // network service for API
    // client serving.
    private ResponseCallback callback = new ResponseCallback() {
        @Deprecated
        @Override
        public void onErrorMessage(ApiRequest req, String errorMessage) {
        }

        @Override
        public boolean onHttpResponse(ApiRequest req, HttpResponse response) {
            return false;
        }

        // Dispatches on the URL prefix of the finished request. A login reply yields userid and
        // request_token, which are stored and then exchanged for an access token using this same
        // callback, so the token reply also lands here. That reply saves the access token to
        // preferences and AppContext, requests the profile through this callback again, and marks
        // the user logged in.
        @Override
        public boolean onSuccess(ApiRequest req, HashMap<String, Object> resultMap) {
            if (req.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/email/login")) {
                Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
                String request_token = (String) data.get("request_token");
                int userid = (Integer) data.get("userid");
                AppContext.getInstance().getProfile().mMemberId = userid;
                AppContext.getInstance().userToken = request_token;
                requestAccessToken(request_token, this);
            } else if (req.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")) {
                Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
                String access_token = (String) data.get("access_token");
                PreferenceHelper.getInstance().setAccessToken(access_token);
                AppContext.getInstance().accessToken = access_token;
                getUserProfile(this);
                PreferenceHelper.getInstance().setLoginFlag(true);
            } else if (req.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
            }
            // Every reply, matched by a branch or not, is reported as handled.
            return true;
        }

        @Override
        public void onFailure(ApiRequest req, Object context) {

        }

        @Override
        public void onNotify(ApiRequest req, Object notifyContext) {

        }
    };

    /**
     * Enables debug output for this class's tag before attaching the service.
     */
    public ClingApiClient(ClingNetWorkService theService) {
        DebugLog.enableTag(logTag);
        setService(theService);
    }

    public void setService(ClingNetWorkService theService) {
        service = theService;
    }

    /**
     * Queues the request. Without a service it is dropped; an exception from addRequest is printed
     * and swallowed, so the request's callback is never told.
     */
    protected void sendRequest(ApiRequest request) {
        if (service != null) {

            try {
                service.addRequest(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void postRequest(String action, Map<String, Object> params, ResponseCallback cb) {
        postRequestWithTag(action, params, null, cb);
    }

    /**
     * Requests whose action or params is null are ignored without calling cb. The tag rides on the
     * ApiRequest so the callback can tell which call a reply belongs to, as fetchMinuteData does
     * with its parameter model.
     */
    public void postRequestWithTag(final String action, final Map<String, Object> params,
                                   final Object tag, ResponseCallback cb) {
        if (action != null && params != null) {
            ApiRequest req = new ApiRequest(action, params, cb);
            req.tag = tag;
            sendRequest(req);
        }
    }

    protected void requestUserData(String action, ResponseCallback cb) {
        // Passing -1 fails the > 0 check below, so no frienduserid is sent and the request
        // concerns the signed-in user only.
        requestUserDataForFriend(action, -1, cb);
    }

    /**
     * Sends userid as a decimal string and, only when positive, frienduserid as an Integer; for
     * example member 42 and friend 7 give {userid:"42", frienduserid:7}. Nothing is sent, and cb
     * is not called, while the member id is 0 or negative.
     */
    public void requestUserDataForFriend(String action, int frienduserid, ResponseCallback cb) {
        UserProfileModel profile = AppContext.getInstance().getProfile();
        DebugLog.debugInfo(logTag, "requestUserData() user id = %d", profile.mMemberId);
        if (profile.mMemberId > 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("userid", String.valueOf(profile.mMemberId));
            if (frienduserid > 0) {
                params.put("frienduserid", frienduserid);
            }
            postRequest(action, params, cb);
        }
    }

    /**
     * The password passes through ClingUtils.encodePassword before sending, and mac_address is a
     * fixed string rather than a value read from the device.
     */
    public void signInWithEmail(String inputEmail, String hashPassword, ResponseCallback cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "login");
        params.put("username", inputEmail);
        String encodedPassword = ClingUtils.encodePassword(hashPassword);
        params.put("password", encodedPassword);
        String mac = "A8-20-66-37-76-F6";
        params.put("mac_address", mac);
        postRequest("signInRequest", params, cb);
    }

    /**
     * Returns true only when a request was queued, which needs inputEmail to pass either the email
     * or the user-name check. method is sent as AccountCreateMethod only when it is non-null.
     */
    public boolean signUpWithEmail(String inputEmail, String hashPassword, String method, ResponseCallback cb) {
        boolean bValid = false;
        boolean isEmailValid = false;
        if (ClingUtils.isValidEmail(inputEmail) || ClingUtils.isValidUserName(inputEmail)) {
            isEmailValid = true;
        } else {
            DebugLog.debugInfo(logTag, "Not valid email address");
        }
        if (isEmailValid) {
            bValid = true;
            Map<String, Object> params = new HashMap<>();
            params.put("type", "signup");
            params.put("username", inputEmail);
            String encodedPassword = ClingUtils.encodePassword(hashPassword);
            params.put("password", encodedPassword);
            String macAddress = "A8-20-66-37-76-F6";
            params.put("mac_address", macAddress);
            if (method != null) {
                params.put("AccountCreateMethod", method);
            }
            postRequest("signUpRequest", params, cb);
        }
        return bValid;
    }

    /**
     * Sign-out goes through requestUserData, so nothing is sent when no positive member id is set.
     */
    public void signOut(ResponseCallback cb) {
        sendSignOut(cb);
    }

    /**
     * Exchanges the request token from a login reply for an access token; the built-in callback
     * calls this with itself as cb.
     */
    public void requestAccessToken(String request_token, ResponseCallback cb) {
        DebugLog.debugInfo(logTag, "requestAccessToken()");
        Map<String, Object> params = new HashMap<>();
        params.put("request_token", request_token);
        postRequest("getAccessToken", params, cb);
    }

    /**
     * The server receives whatever toUploadMap produces; a null profile sends nothing.
     */
    public void setUserProfile(UserProfile profile, ResponseCallback cb) {
        DebugLog.debugInfo(logTag, "setUserProfile() entered");
        if (profile != null) {
            Map<String, Object> params = profile.toUploadMap();
            postRequest("setUserProfile", params, cb);
        }
    }

    /**
     * Same action as setUserProfile, but with a caller-built map.
     */
    public void setUserProfileMap(Map<String, Object> params, ResponseCallback cb) {
        if (params != null) {
            postRequest("setUserProfile", params, cb);
        }
    }

    public void getUserProfile(ResponseCallback cb) {
        DebugLog.debugInfo(logTag, "getUserProfile() entered");
        requestUserData("getUserProfile", cb);
    }

    private void sendSignOut(ResponseCallback cb) {
        requestUserData("signOutRequest", cb);
    }

    /**
     * Here userid comes from the caller and is sent as an Integer, and the confirm list is nested
     * unchanged under confirms.
     */
    public void confirmRemind(int userid, ArrayList<Map<String, Object>> confirms, ResponseCallback cb) {
        Map<String, Object> request_body = new HashMap<>();
        request_body.put("userid", userid);
        request_body.put("confirms", confirms);
        postRequest("comfirmRemind", request_body, cb);
    }

    /**
     * The user id comes from paramInstance when it holds a positive mnUserId, otherwise from the
     * current profile; for example, a null paramInstance and profile id 42 send userid 42. If
     * neither source gives a positive id, nothing is sent. paramInstance also becomes the request
     * tag, so the callback can recover it.
     */
    public void fetchMinuteData(final long startUTCMinute, final long endUTCMinute,
                                MinuteDataRequestParamModel paramInstance, ResponseCallback cb) {
        int userid = 0;
        if (paramInstance != null && paramInstance.mnUserId > 0) {
            userid = paramInstance.mnUserId;
        }

        if (userid <= 0) {
            userid = AppContext.getInstance().getProfileUserId();
        }
        if (userid > 0) {
            Map<String, Object> m = new HashMap<>();
            m.put("userid", userid);
            m.put("startutcminute", startUTCMinute);
            m.put("endutcminute", endUTCMinute);
            postRequestWithTag("fetchMinuterData", m, paramInstance, cb);
        }
    }

    public void fetchMinuteDataForUser(final long startUTCMinute, final long endUTCMinute, ResponseCallback cb) {
        this.fetchMinuteData(startUTCMinute, endUTCMinute, null, cb);
    }

    public void getLatestVersion(ResponseCallback cb) {
        String type = String.valueOf(ClingUtils.getDeviceType());
        if (type != null && type.length() > 0) {
            Map<String, Object> params = new HashMap<>();
            UserProfileModel profile = AppContext.getInstance().getProfile();
            // Locale.US keeps the digits ASCII whatever the device locale is.
            params.put("userid", String.format(Locale.US, "%d", profile.mMemberId));
            params.put("type", type);
            postRequest("getLatestVersion", params, cb);
        }
    }

    /**
     * appId and version are required. An absent clingId or macAddr is sent as an empty string, so
     * every key is present whenever a request goes out.
     */
    public void getCustomSdkFirmwareVersion(String clingId, String appId, String macAddr, String version, ResponseCallback cb) {
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(version)) {
            Map<String, Object> params = new HashMap<>();
            params.put("os", "android");
            params.put("appid", appId);
            params.put("fv", version);
            params.put("clingid", TextUtils.isEmpty(clingId)?"":clingId);
            params.put("mac", TextUtils.isEmpty(macAddr)?"":macAddr);
            postRequest("getCustomSdkFirmwareVersion", params, cb);
        }
    }

    /**
     * The level is nested as {health:{clevel:level}}, and no user id is added here.
     */
    public void changeChallengeLevel(int level, ResponseCallback cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("clevel", level);
        Map<String, Object> request_body = new HashMap<>();
        request_body.put("health", params);
        postRequest("changeChallengeLevel", request_body, cb);
    }

    /**
     * Nothing is sent, and cb is not called, unless the profile has a positive member id.
     */
    public void requestLostDevicesList(ResponseCallback cb) {
        Map<String, Object> params = new HashMap<>();
        int userId = AppContext.getInstance().getProfile().mMemberId;
        if (userId > 0) {
            params.put("userid", userId);
            postRequest("reqAllLostedDevicesList", params, cb);
        }
    }

    /**
     * Skipped when the device or its upload map is null.
     */
    public void reportFoundDevice(ClingFoundDeviceModel device, ResponseCallback cb) {
        if (device != null) {
            Map<String, Object> params = device.toUploadMap();
            if (params != null) {
                postRequest("reportFoundDevice", params, cb);
            }
        }
    }

    /**
     * All values go as strings, and a pageSize of 0 or less becomes 15; for example (now, 2, 0)
     * asks for page 2 of 15 items. This is sent even when the member id is 0.
     */
    public void getHealthIndexList(long epochNow, int pageIndex, int pageSize, ResponseCallback cb) {
        Map<String, Object> params = new HashMap<>();
        int userId = AppContext.getInstance().getProfile().mMemberId;
        params.put("userid", String.valueOf(userId));
        if (pageSize <= 0) {
            pageSize = 15;
        }
        params.put("time", String.valueOf(epochNow));
        params.put("pagesize", String.valueOf(pageSize));
        params.put("pageindex", String.valueOf(pageIndex));
        postRequest("getHealthIndexList", params, cb);
    }

    /**
     * Like one getHealthIndexList call without paging: userid and time only, both as strings.
     */
    public void getHealthIndex(long epochNow, ResponseCallback cb) {
        Map<String, Object> params = new HashMap<>();
        int userId = AppContext.getInstance().getProfile().mMemberId;
        params.put("userid", String.valueOf(userId));
        params.put("time", String.valueOf(epochNow));
        postRequest("getHealthIndex", params, cb);
    }

    /**
     * Only appId is required. clingid and mac are left out when empty rather than sent blank, and
     * fv is sent as given.
     */
    public void checkAppid(String clingId, String appId, String macAddr, String version, ResponseCallback cb) {
        if (!TextUtils.isEmpty(appId)) {
            Map<String, Object> params = new HashMap<>();
            if (!TextUtils.isEmpty(clingId)) {
                params.put("clingid", clingId);
            }
            params.put("appid", appId);
            params.put("os", "android");
            if (!TextUtils.isEmpty(macAddr)) {
                params.put("mac", macAddr);
            }
            params.put("fv", version);
            postRequest("checkAppid", params, cb);
        }
    }
}
