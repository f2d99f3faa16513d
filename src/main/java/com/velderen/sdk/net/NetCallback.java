package com.velderen.sdk.net;

/**
 * Receives the raw response string, only on the main thread. When the request threw, the string
 * is an error body with a code under 200.
 */
public interface NetCallback {
    void onCallback(String jsonBody);
}
