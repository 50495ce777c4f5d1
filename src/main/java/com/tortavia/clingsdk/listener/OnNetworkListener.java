/*
 * Callback for network requests; on success it returns both the response data and the request
 * parameters.
 */
package com.tortavia.clingsdk.listener;

public interface OnNetworkListener {
  public void onSucceeded(Object data, Object requestParam);
  public void onFailed(int errorCode, String message);
}
