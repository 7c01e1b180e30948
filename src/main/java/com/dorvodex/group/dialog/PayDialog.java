/*
 * Bottom-sheet recharge dialog: two selection groups choose a price tier and a payment channel,
 * and updatePayAmount turns them into payAmount and payChannel. The pay button builds a PayOrder
 * from those two fields and hands it to PayLauncher. The result callback handles several outcomes.
 * On success it records the recharge on the backend, logs an analytics event and closes the
 * dialog. On codes A005 or A006 it shows the message, and any other result goes to PayDispatcher.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.data.AppConfig;
import com.dorvodex.util.HttpClient;
import com.dorvodex.util.HttpClient.HttpCallback;
import com.dorvodex.util.PrefsStore;
import com.dorvodex.util.RequestParams;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.model.SelectionGroup;
import com.dorvodex.group.model.UserModel;
import com.dorvodex.pay.PayDispatcher;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.PayLauncher.PayCallback;
import com.dorvodex.pay.model.PayOrder;
import com.analytics.core.Analytics;

public class PayDialog extends BaseDialog {
    private Activity       activity;
    private SelectionGroup priceSelector;
    private SelectionGroup payChannelSelector;
    /**
     * Price tier in yuan (10, 20, 50, 100, 200 or 500) before any channel discount.
     */
    private float          selectedAmount;
    /**
     * The amount actually charged and credited; it equals selectedAmount unless the channel's
     * discount is strictly between 5 and 10.
     */
    private float          payAmount;
    private String         payChannel;

    public PayDialog(Activity activity) {
        super(activity, R.layout.dialog_group_pay);
        this.activity = activity;

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setGravity(Gravity.BOTTOM);
        setAnimations(R.anim.slide_up, R.anim.slide_down);
        initViews();
    }

    private float computeDiscountedAmount(float price, float discount) {
        // discount is in tenths of the price. Multiplying by it gives tenths of a yuan, the +0.5
        // rounds to the nearest tenth, and dividing by 10 converts back. For example, price 20 at
        // discount 8.5 gives 170.5, truncated to 170, then 17.0.
        return (int) (price * discount + 0.5) / 10f;
    }

    private void recharge(String orderNo) {
        // The pending amount is recorded before the request, so it is set even if the request then
        // fails.
        UserModel.getInstance().setPendingAmount(payAmount);

        RequestParams params = new RequestParams();
        params.put("uid", UserModel.getInstance().getUid())
            .put("face", UserModel.getInstance().getFace())
            .put("nickname", UserModel.getInstance().getNickname()).put("name", "充值")
            .put("money", "" + payAmount).put("orderno", orderNo);

        String url = "http://api.example/cgi/api.ashx/update_memberBalance?"
            + params.appendSign("sign", params.toQuery());
        HttpClient.get(url, new HttpCallback<String>() {

            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(Exception e) {
                // The failure toast is posted through runOnUiThread, so it shows on the UI thread
                // whatever thread runs the callback.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, "网络异常！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void initViews() {
        // Matches the first price item; payAmount and payChannel are assigned only by
        // updatePayAmount.
        selectedAmount = 10f;
        TextView moneyView = (TextView) findViewById(R.id.sum_tv);
        moneyView.setText("账户余额(元)：" + UserModel.getInstance().getBalance());

        priceSelector = new SelectionGroup();
        priceSelector.bind(this, R.id.price10_tv);
        priceSelector.bind(this, R.id.price20_tv);
        priceSelector.bind(this, R.id.price50_tv);
        priceSelector.bind(this, R.id.price100_tv);
        priceSelector.bind(this, R.id.price200_tv);
        priceSelector.bind(this, R.id.price500_tv);
        priceSelector.setOnSelectListener(new SelectionGroup.OnSelectListener() {

            @Override
            public void onSelect(View v, int i) {
                // The comparison with getSelected shows the listener runs before the selection
                // changes, so the other group's current index is passed along unchanged.
                if (i != priceSelector.getSelected()) {
                    updatePayAmount(i, payChannelSelector.getSelected());
                }
            }
        });

        payChannelSelector = new SelectionGroup();
        payChannelSelector.bind(this, R.id.alipay_rel);
        // A disabled channel is hidden but stays bound, so indices 0, 1 and 2 still map to the
        // alipay, QQ and weixin cases in updatePayAmount.
        if (!AppConfig.getInstance(activity).isAlipayEnabled()) {
            payChannelSelector.getItem(0).setVisibility(View.GONE);
        }

        payChannelSelector.bind(this, R.id.qq_rel);
        if (!AppConfig.getInstance(activity).isQqEnabled()) {
            payChannelSelector.getItem(1).setVisibility(View.GONE);
        }

        payChannelSelector.bind(this, R.id.wx_rel);
        if (!AppConfig.getInstance(activity).isWxEnabled()) {
            payChannelSelector.getItem(2).setVisibility(View.GONE);
        }

        payChannelSelector.setOnSelectListener(new SelectionGroup.OnSelectListener() {

            @Override
            public void onSelect(View v, int i) {
                if (i != payChannelSelector.getSelected()) {
                    selectChannel(i);
                }
            }
        });

        priceSelector.refresh();
        payChannelSelector.refresh();

        // The "limited-time discount" label appears under the same 5 < discount < 10 rule that
        // updatePayAmount uses to apply the discount.
        if (AppConfig.getInstance(activity).getQqDiscount() > 5
            && AppConfig.getInstance(activity).getQqDiscount() < 10) {
            TextView view = (TextView) findViewById(R.id.qq_event_tv);
            view.setText("（限时" + AppConfig.getInstance(activity).getQqDiscount() + "折）");
        }

        if (AppConfig.getInstance(activity).getAlipayDiscount() > 5
            && AppConfig.getInstance(activity).getAlipayDiscount() < 10) {
            TextView view = (TextView) findViewById(R.id.alipay_event_tv);
            view.setText("（限时" + AppConfig.getInstance(activity).getAlipayDiscount() + "折）");
        }

        if (AppConfig.getInstance(activity).getWxDiscount() > 5
            && AppConfig.getInstance(activity).getWxDiscount() < 10) {
            TextView view = (TextView) findViewById(R.id.wx_event_tv);
            view.setText("（限时" + AppConfig.getInstance(activity).getWxDiscount() + "折）");
        }

        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    /**
     * An index outside 0–5 leaves selectedAmount unchanged, which is how selectChannel reuses this
     * with -1. An index outside 0–2 leaves payChannel unchanged and the discount at 0, so
     * payAmount = selectedAmount.
     */
    private void updatePayAmount(int priceIndex, int channelIndex) {
        switch (priceIndex) {
        case 0:
            selectedAmount = 10;
            break;

        case 1:
            selectedAmount = 20;
            break;

        case 2:
            selectedAmount = 50;
            break;

        case 3:
            selectedAmount = 100;
            break;

        case 4:
            selectedAmount = 200;
            break;

        case 5:
            selectedAmount = 500;
            break;
        }

        float discount = 0;
        switch (channelIndex) {
        case 0:
            payChannel = "alipay";
            discount = AppConfig.getInstance(activity).getAlipayDiscount();
            break;

        case 1:
            payChannel = "QQpay";
            discount = AppConfig.getInstance(activity).getQqDiscount();
            break;

        case 2:
            payChannel = "weixin";
            discount = AppConfig.getInstance(activity).getWxDiscount();
            break;
        }

        if (discount > 5 && discount < 10) {
            payAmount = computeDiscountedAmount(selectedAmount, discount);
        } else {
            payAmount = selectedAmount;
        }
    }

    private void pay() {
        // Only the analytics label depends on the tier here; the order uses the payAmount already
        // computed, which may be discounted.
        switch (priceSelector.getSelected()) {
        case 0:
            Analytics.event("点击", "红包群支付10");
            break;

        case 1:
            Analytics.event("点击", "红包群支付20");
            break;

        case 2:
            Analytics.event("点击", "红包群支付50");
            break;

        case 3:
            Analytics.event("点击", "红包群支付100");
            break;

        case 4:
            Analytics.event("点击", "红包群支付200");
            break;

        case 5:
            Analytics.event("点击", "红包群支付500");
            break;
        }

        // final, so the callback can read the order's number, amount and type when the result
        // arrives.
        final PayOrder order = new PayOrder();
        order.setName("红包群");
        order.setAmount(payAmount);
        order.setPayType(payChannel);
        order.setProductId("hbgroup");

        PayLauncher.pay(activity, order, new PayCallback() {

            @Override
            public void onResult(String code, String msg) {
                // A001 is handled as paid: the stored "queryUrl" is removed, the backend balance
                // is updated under this order's number, and the dialog closes.
                if (code.equals("A001")) {
                    PrefsStore.remove(activity, "queryUrl");
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    recharge(order.getOrderNo());
                    Analytics.payEvent(order.getProductId(), order.getOrderNo(), true, order.getAmount(),
                        order.getPayType(), order.getName());
                    dismissSafely();
                } else if (code.equals("A005") || code.equals("A006")) {
                    PrefsStore.remove(activity, "queryUrl");
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                } else {
                    PayDispatcher.getInstance().onPayFailed(order);
                }
            }
        });
    }

    private void selectChannel(int i) {
        // Passing -1 keeps the chosen price and recomputes only the channel and discount.
        updatePayAmount(-1, i);
    }

}
