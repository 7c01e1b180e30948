/*
 * Stand-in for the outside analytics SDK: it sends nothing and logs each call (tag "Analytics").
 */
package com.analytics.core;

import android.util.Log;

public final class Analytics {

    private static void log(String call, Object... args) {
        StringBuilder sb = new StringBuilder(call);
        for (Object arg : args) {
            sb.append('|').append(arg);
        }
        Log.i("Analytics", sb.toString());
    }

    public static void onEvent(String event, String label) {
        log("onEvent", event, label);
    }

    public static void event(String event, String label) {
        log("event", event, label);
    }

    public static void onPay(String orderNo, String payType, boolean success, String productId, String name,
            float amount) {
        log("onPay", orderNo, payType, success, productId, name, amount);
    }

    public static void payEvent(String productId, String orderNo, boolean success, float amount, String payType,
            String name) {
        log("payEvent", productId, orderNo, success, amount, payType, name);
    }
}
