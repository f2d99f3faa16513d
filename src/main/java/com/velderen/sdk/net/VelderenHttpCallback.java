package com.velderen.sdk.net;

import java.io.IOException;

import okhttp3.Call;

/**
 * When called from VelderenHttp, both methods run on the main thread. Non-200 statuses arrive through
 * onResponse.
 */
public interface VelderenHttpCallback {
    void onFailure(Call call, IOException e);
    void onResponse(int netCode, String message, String json);
}
