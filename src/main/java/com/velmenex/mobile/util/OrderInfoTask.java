/*
 * Wraps one ConfigInfoTask. doRequest posts the same form and turns the reply body into an
 * OrderInfo with OrderInfo.fromJSON. The listener therefore gets null both when the request fails
 * and when the body is not a JSON object. doCancel forwards to the inner task, so after it the
 * listener is never called.
 */
package com.velmenex.mobile.util;

import android.content.Context;

import com.velmenex.mobile.GameCenter;

import java.util.Map;

/**
 * Posts an order like ConfigInfoTask posts its form, and hands the reply on as an OrderInfo.
 */
public class OrderInfoTask {

    private final ConfigInfoTask mTask = ConfigInfoTask.newInstance();

    public static OrderInfoTask newInstance() {
        return new OrderInfoTask();
    }

    public void doRequest(Context context, String url, Map<String, String> params,
                          GameCenter.Payment payment, final OrderInfoListener listener) {
        mTask.doRequest(context, url, params, new ConfigInfoListener() {
            @Override
            public void onGotConfigInfo(String configInfo) {
                // Runs on the main thread, where ConfigInfoTask delivers, and only if no cancel
                // came first.
                listener.onGotOrderInfo(OrderInfo.fromJSON(configInfo));
            }
        });
    }

    public void doCancel() {
        mTask.doCancel();
    }
}
