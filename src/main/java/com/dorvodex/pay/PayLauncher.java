/*
 * Starts a payment: it stamps the order with a fresh number, hands the order to Billing and relays
 * Billing's result to the caller on the UI thread.
 */
package com.dorvodex.pay;

import android.app.Activity;

import com.billing.Billing;
import com.dorvodex.pay.model.PayOrder;
import com.dorvodex.util.CommonUtils;

/**
 * 发起支付：给订单编号，交给支付SDK，结果在UI线程回调
 */
public final class PayLauncher {

    public interface PayCallback {
        void onResult(String code, String msg);
    }

    public static void pay(final Activity activity, PayOrder order, final PayCallback callback) {
        // Each call overwrites any previous number, so retrying the same PayOrder yields a new
        // order number.
        order.setOrderNo(CommonUtils.createOrderNo(activity));
        Billing.pay(activity, order.getOrderNo(), order.getName(), order.getAmount(), order.getPayType(),
                new Billing.Callback() {
                    @Override
                    public void onResult(final String code, final String msg) {
                        // Billing may answer on any thread; posting through the Activity lets the
                        // callback touch views directly.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(code, msg);
                            }
                        });
                    }
                });
    }
}
