/*
 * Callback that reports whether SDK setup succeeded, or failed with a text reason.
 */
package com.tortavia.clingsdk.listener;

public interface OnSdkReadyListener {
  public void onClingSdkReady();
  public void onFailed(String reason);
}
