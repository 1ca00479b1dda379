package com.velmenex.mobile.util;

public interface ConfigInfoListener {
    /**
     * The reply body, or null when the request failed.
     */
    void onGotConfigInfo(String configInfo);
}
