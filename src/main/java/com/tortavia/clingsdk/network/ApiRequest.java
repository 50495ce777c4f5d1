/*
 * Holds one API call as it passes from the client to the network service and back to a
 * ResponseCallback. It carries the action name, its parameter map, an optional caller tag, and
 * requestUrl, which handlers read to tell replies apart.
 */
package com.tortavia.clingsdk.network;

import android.graphics.Bitmap;

import java.util.Map;

public class ApiRequest {
    private static String logTag = ApiRequest.class.getSimpleName();
    public ResponseCallback callback;
    public String action;
    public Map<String, Object> params;
    public int requestType = 0;
    public int flags = 0;
    public Map<String, String> headers = null;
    public Bitmap bitmap = null;
    public String requestUrl;
    public Object tag = null;

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public ApiRequest() {
    }

    public ApiRequest(String theAction, Map<String, Object> theParams,
                      ResponseCallback callbackObject) {
        action = theAction;
        params = theParams;
        requestType = 0;
        // A null callback is skipped, so the field stays null.
        if (callbackObject != null) {
            setCallback(callbackObject);
        }
    }
}
