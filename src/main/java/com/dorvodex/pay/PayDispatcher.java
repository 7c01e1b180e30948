/*
 * Singleton that reports an unpaid order to Analytics as a pay event with success false. It passes
 * the order's product id, number, amount, pay type and name; the number is set only once
 * PayLauncher has run.
 */
package com.dorvodex.pay;

import com.analytics.core.Analytics;
import com.dorvodex.pay.model.PayOrder;

/**
 * 处理未支付成功的订单：上报支付失败
 */
public final class PayDispatcher {

    private static final PayDispatcher INSTANCE = new PayDispatcher();

    public static PayDispatcher getInstance() {
        return INSTANCE;
    }

    public void onPayFailed(PayOrder order) {
        Analytics.payEvent(order.getProductId(), order.getOrderNo(), false, order.getAmount(),
                order.getPayType(), order.getName());
    }
}
