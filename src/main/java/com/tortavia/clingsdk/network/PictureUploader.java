/*
 * Uploads a picture for the signed-in user as one multipart POST on a new background thread and
 * reports the parsed reply to the ApiRequest's callback. uploadPicture names the file from the
 * member id and current time, builds upload parameters with buildUploadParams, and serializes them
 * with toJson. It signs that exact string with a timestamp and packs the fields, file header and
 * raw bytes into a MultipartEntity. The worker thread sends it, parses the JSON reply and calls
 * onSuccess for status_code 200; otherwise, or on any caught error, it calls onFailure, so
 * callbacks run off the caller's thread.
 */
package com.tortavia.clingsdk.network;

import com.tortavia.clingsdk.json.JsonUtils;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.TimeUtils;
import com.tortavia.clingsdk.model.UserProfileModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureUploader {
    private static String logTag = PictureUploader.class.getSimpleName();
    private final String[] fileExtensions = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".txt",
            ".doc", ".docx", ".csv", ".xls", ".xlsx", ".pdf"};

    public PictureUploader() {
    }

    /**
     * Hand-built JSON for a map. String values are escaped and quoted with JSONObject.quote, List
     * values are treated as lists of maps and serialized recursively, and any other value is
     * written with toString. For example, {type:"a", crop:[{width:150}]} becomes
     * {"type":"a","crop":[{"width":150}]}. Keys are written unescaped, in the map's iteration
     * order.
     */
    private static String toJson(Map<String, Object> params) {
        StringBuilder json = null;
        final String charQuote = "\"";
        final String charColon = ":";
        if (params != null) {
            json = new StringBuilder();
            json.append("{");
            Iterator<String> i = params.keySet().iterator();
            // k counts entries so that a comma precedes every entry except the first.
            for (int k = 0; i.hasNext(); k++) {
                if (k > 0) {
                    json.append(",");
                }
                final String key = i.next();
                json.append(charQuote + key + charQuote + charColon);
                Object obj = params.get(key);
                if (obj != null) {
                    if (obj instanceof List) {
                        List<Map<String, Object>> list = (List<Map<String, Object>>) obj;
                        json.append("[");
                        int n = 0;
                        for (Map<String, Object> item : list) {
                            if (n > 0) {
                                json.append(",");
                            }
                            json.append(toJson(item));
                            n++;
                        }
                        json.append("]");
                    } else if (obj instanceof String) {
                        json.append(JSONObject.quote(obj.toString()));
                    } else {
                        json.append(obj.toString());
                    }
                }
            }
            json.append("}");
        }
        return json.toString();
    }

    /**
     * Fixed upload fields, plus the category for the picture type and, when a profile exists, its
     * member id. The crop list asks for two center-square crops, 150x150 and 250x250.
     */
    private static Map<String, Object> buildUploadParams(int type, String strFileName) {
        Map<String, Object> params = new HashMap<>();
        String category = ClingUtils.getPictureCategory(type);
        final String type_pictures = "pictures";
        final String client_user = "user";
        params.put("category", category);
        params.put("type", type_pictures);
        params.put("client", client_user);
        UserProfileModel profile = AppContext.getInstance().getProfile();
        if (profile != null) {
            params.put("userid", profile.mMemberId);
        }
        List<Map<String, Object>> cropList = new ArrayList<>();
        Map<String, Object> crop = new HashMap<>();
        crop.put("type", "centersquare");
        crop.put("width", 150);
        crop.put("height", 150);
        cropList.add(crop);
        crop = new HashMap<>();
        crop.put("type", "centersquare");
        crop.put("width", 250);
        crop.put("height", 250);
        cropList.add(crop);
        params.put("crop", cropList);
        return params;
    }

    public static void uploadPicture(int type, byte[] binaryData, String udid, String deviceVersion, final ApiRequest request) throws org.apache.http.client.NonRepeatableRequestException {
        DebugLog.enableTag(logTag);
        // Read once up front; every outcome below goes to this callback, and nothing is reported
        // if request or its callback is null.
        final ResponseCallback responseCallback = request != null ? request.callback : null;
        try {
            UserProfileModel profile = AppContext.getInstance().getProfile();
            // Without a positive member id nothing is uploaded, and onFailure receives a null
            // context.
            if (profile.mMemberId > 0) {
                // The file name is memberId_MM_dd_HH_mm_ss with the time taken in the GMT+8 zone.
                // Type 0 gets png and every other type jpg, so member 42 with type 0 gives
                // 42_<time>.png.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_HH_mm_ss", Locale.US);
                String strTimeText = TimeUtils.formatWithPatternAndZone(new Date(System.currentTimeMillis()),
                        dateFormat, TimeZone.getTimeZone("GMT+8"));
                String strFileNameWithoutExt = String.format(Locale.US, "%d_%s", profile.mMemberId, strTimeText);
                String strExt = "jpg";
                if (type == 0) {
                    strExt = "png";
                }
                String strFileName = strFileNameWithoutExt + "." + strExt;
                // One timestamp in seconds feeds both the signature and the timestamp field, so
                // both must come from this single value.
                String timeStamp = String.valueOf(TimeUtils.nowSeconds());
                Map<String, Object> params = buildUploadParams(type, strFileNameWithoutExt);
                // This JSON string is signed and then sent unchanged as request_body; any other
                // serialization would not match the signature.
                String requestBodyJson = toJson(params);
                String signature = ClingNetWorkService.createSignatureWithParamStringOld(requestBodyJson, timeStamp);
                final MultipartEntity entity = new MultipartEntity("----WebKitFormBoundaryHK8cnWpYILsvr3LC");
                entity.addTextPart("udid", udid);
                entity.addTextPart("version", deviceVersion);
                entity.addTextPart("timestamp", timeStamp);
                entity.addTextPart("signature", signature);
                entity.addTextPart("request_body", requestBodyJson);
                // Adds only the file part's headers, since data is null. appendBytes then writes
                // the image bytes plus the CRLF that precedes the closing boundary from
                // finishBody.
                entity.addFilePart("ufile", null, strFileName, strExt);
                entity.appendBytes(binaryData);
                entity.finishBody();
                DebugLog.debugInfo(logTag, "entity:\n" + entity.toString());
                HttpParams httpParams = new BasicHttpParams();
                httpParams.setParameter("charset", "UTF-8");
                // Connect and read timeouts of 60000 ms each.
                httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
                httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
                String url = "http://files.example:8091/api/direct";
                // Recorded on the request so handlers can match the reply by URL.
                request.requestUrl = url;
                final HttpPost post = new HttpPost(url);
                post.setEntity(entity);
                final DefaultHttpClient client = new DefaultHttpClient(httpParams);
                // The network call runs on a new thread, so uploadPicture returns right after
                // starting it, and every callback below runs on that thread.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Header[] headers = post.getAllHeaders();
                            for (Header hdr : headers) {
                                DebugLog.debugInfo(logTag,
                                        "header: " + hdr.getName() + ": " + hdr.getValue());
                            }
                            HttpResponse response = client.execute(post);
                            HttpEntity resEntity = response.getEntity();
                            String resText = EntityUtils.toString(resEntity);
                            DebugLog.debugInfo(logTag, "Multipart: response: %s", resText);
                            if (responseCallback != null) {
                                JSONObject json = new JSONObject(resText);
                                Map<String, Object> map = new HashMap<String, Object>();
                                JsonUtils.fillMapFromJson(json, map, (String[]) null);
                                // A missing status_code makes getString throw JSONException, which
                                // is reported through the JSONException branch.
                                final String status_code = json.getString("status_code");
                                if (status_code.equals("200")) {
                                    // onSuccess receives a map of the reply's fields, while a
                                    // non-200 reply passes the whole JSONObject to onFailure
                                    // instead.
                                    responseCallback.onSuccess(request, (HashMap<String, Object>) map);
                                } else {
                                    responseCallback.onFailure(request, json);
                                }
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                            if (responseCallback != null) {
                                responseCallback.onFailure(request, e);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (responseCallback != null) {
                                responseCallback.onFailure(request, e);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responseCallback != null) {
                                responseCallback.onFailure(request, e);
                            }
                        }
                    }
                });
                th.start();
            } else if (responseCallback != null) {
                responseCallback.onFailure(request, null);
            }
        } catch (Exception e) {
            // Errors while building the request are printed and passed to onFailure along with the
            // exception.
            e.printStackTrace();
            if (responseCallback != null) {
                responseCallback.onFailure(request, e);
            }
        }
    }
}
