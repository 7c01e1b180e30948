/*
 * Stand-in for the billing SDK that the app pays through (no SDK is named). It takes no money: it answers
 * unpaid ("A002") unless a test's own call to answerPaid(true) makes it answer paid ("A001").
 */
package com.billing;

import android.app.Activity;
import android.util.Log;

public final class Billing {

    public interface Callback {
        void onResult(String code, String msg);
    }

    private static volatile boolean paid;

    /** For tests only: whether the next payments answer paid. */
    public static void answerPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    public static void pay(Activity activity, String orderNo, String name, float amount, String payType,
            Callback callback) {
        Log.i("Billing", orderNo + " " + name + " " + amount + " " + payType + " paid=" + paid);
        if (paid) {
            callback.onResult("A001", "支付成功");
        } else {
            callback.onResult("A002", "支付未完成");
        }
    }
}
