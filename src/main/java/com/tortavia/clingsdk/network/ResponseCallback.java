/*
 * Receives the outcome of an ApiRequest: onSuccess gets the parsed reply map, and onFailure gets a
 * context such as an exception, error JSON, or null.
 */
package com.tortavia.clingsdk.network;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public interface ResponseCallback {

    public boolean onHttpResponse(ApiRequest req, HttpResponse response);

    public boolean onSuccess(ApiRequest req, HashMap<String, Object> resultMap);

    @Deprecated
    public void onErrorMessage(ApiRequest req, String errorMessage);

    public void onFailure(ApiRequest req, Object context);

    public void onNotify(ApiRequest req, Object notifyContext);
}
