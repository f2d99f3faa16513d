package com.velderen.sdk.net;

/**
 * Receives the raw response string, only on the main thread and only when the request did not
 * throw.
 */
public interface NetCallback {
    void onCallback(String jsonBody);
}
