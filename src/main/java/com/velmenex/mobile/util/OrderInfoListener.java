package com.velmenex.mobile.util;

public interface OrderInfoListener {
    /**
     * The order server's reply, or null when the order failed.
     */
    void onGotOrderInfo(OrderInfo orderInfo);
}
