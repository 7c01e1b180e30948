/*
 * Offers a discounted bundle and runs its purchase. The constructor inflates the discount layout,
 * and initViews fills in the prices and per-channel payment buttons from AppConfig. Each button
 * calls pay with its channel name and that channel's configured discount. pay works out the final
 * amount, builds a PayOrder and hands it to PayLauncher, whose callback either records the
 * purchase and closes the dialog, shows the returned message, or passes the order to PayDispatcher
 * as failed. The price field is set in initViews and read later by pay, so initViews must run
 * before any button can be pressed.
 */
package com.dorvodex.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.dorvodex.R;
import com.dorvodex.data.AppConfig;
import com.dorvodex.data.Product;
import com.dorvodex.util.PrefsStore;
import com.dorvodex.pay.PayDispatcher;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.model.PayOrder;

/**
 * 优惠对话框
 */
public class DiscountDialog extends BaseDialog {

    /**
     * 声明Activity对象
     */
    private Activity activity;

    /**
     * 声明原价
     */
    private float price;

    /**
     * 声明折扣价
     */
    private float discountPrice;

    /**
     * 声明商品对象
     */
    private Product product;

    /**
     * 声明标题
     */
    private String title;

    /**
     * 原价布局
     */
    private RelativeLayout prePriceLayout;

    /**
     * 构造器
     *
     * @param activity  Activity对象
     * @param product   商品对象
     * @param title     标题
     */
    public DiscountDialog(Activity activity, Product product, String title) {
        // super inflates R.layout.dialog_discount and sizes the window, so the findViewById calls
        // in initViews find the views of that layout.
        super(activity, R.layout.dialog_discount);
        this.activity = activity;
        this.product = product;
        this.title = title;
        // initViews runs after the fields are assigned because its AppConfig lookups and click
        // listeners use activity.
        initViews();
    }

    /**
     * 计算折扣
     *
     * @param price     产品总价
     * @param discount  折扣率
     * @return          折扣价
     */
    private float calcDiscount(float price, float discount) {
        // The discount counts in tenths, and the result is rounded to one decimal place. For price
        // 9.8 and discount 8: 9.8 * 8 + 0.5 = 78.9, truncated to 78, then 78 / 10 = 7.8.
        return (int) (price * discount + 0.5) / 10f;
    }

    /**
     * 支付操作
     *
     * @param payType      支付方式
     * @param discount     折扣率
     */
    private void pay(String payType, float discount) {
        Analytics.onEvent("付费下单", title);
        // Only a discount strictly between 5 and 10 is applied; 0, 5, 10 or any value outside that
        // range keeps the full price. This is the same range initViews uses to label the buttons.
        if (discount > 5 && discount < 10) {
            discountPrice = calcDiscount(price, discount);
        } else {
            discountPrice = price;
        }
        // The order is final so the callback can read its number, type, product id and amount
        // after payment.
        final PayOrder order = new PayOrder();
        order.setName(product.getName());
        order.setAmount(discountPrice);
        order.setPayType(payType);
        order.setProductId(product.getId());
        PayLauncher.pay(activity, order, new PayLauncher.PayCallback() {
            @Override
            public void onResult(String code, String msg) {
                // Any code other than the three named here counts as a failure and goes to
                // PayDispatcher; only "A001" marks the product purchased and closes the dialog.
                if (code.equals("A001")) {
                    // Both the "A001" path and the "A005"/"A006" path remove the stored "queryUrl"
                    // entry and show the returned message.
                    PrefsStore.remove(activity, "queryUrl");
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    // The purchase flag is keyed by the order's product id, which is the id taken
                    // from product.
                    AppConfig.getInstance(activity).setPurchased(order.getProductId(), true);
                    Analytics.onPay(order.getOrderNo(), order.getPayType(), true, order.getProductId(), order.getName(), order.getAmount());
                    Analytics.onEvent("付费完成", title);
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

    /**
     * 初始化对象
     */
    private void initViews() {
        // This fixed price is both displayed and used by pay as the base amount, whatever product
        // was passed in.
        price = 9.8f;
        ((TextView) findViewById(R.id.title_tv)).setText("开通SVIP优惠礼包");
        ((TextView) findViewById(R.id.price_dis_tv)).setText("¥" + price);
        prePriceLayout = (RelativeLayout) findViewById(R.id.pre_price_rel);
        // The original-price row is always shown, with the "svip" product's price from AppConfig
        // in parentheses; the product field plays no part in this text.
        prePriceLayout.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.pre_price_tv)).setText("( ¥" + AppConfig.getInstance(activity)
                .getProduct("svip").getPrice() + " )");
        ((TextView) findViewById(R.id.price_tv)).setText("" + price);
        Button wxBtn = (Button) findViewById(R.id.wx_btn);
        Button alipayBtn = (Button) findViewById(R.id.alipay_btn);
        Button qqBtn = (Button) findViewById(R.id.qq_btn);
        Button unionBtn = (Button) findViewById(R.id.union_btn);
        // A button's label mentions a time-limited discount only for values strictly between 5 and
        // 10, e.g. 8.5 yields "…8.5折"; otherwise the label from the layout stays.
        if (AppConfig.getInstance(activity).getUnionDiscount() > 5 && AppConfig.getInstance(activity).getUnionDiscount() < 10) {
            unionBtn.setText("银联支付（限时" + AppConfig.getInstance(activity).getUnionDiscount() + "折）");
        }
        if (AppConfig.getInstance(activity).getQqDiscount() > 5 && AppConfig.getInstance(activity).getQqDiscount() < 10) {
            qqBtn.setText("QQ支付（限时" + AppConfig.getInstance(activity).getQqDiscount() + "折）");
        }
        if (AppConfig.getInstance(activity).getAlipayDiscount() > 5 && AppConfig.getInstance(activity).getAlipayDiscount() < 10) {
            alipayBtn.setText("支付宝支付（限时" + AppConfig.getInstance(activity).getAlipayDiscount() + "折）");
        }
        if (AppConfig.getInstance(activity).getWxDiscount() > 5 && AppConfig.getInstance(activity).getWxDiscount() < 10) {
            wxBtn.setText("微信支付（限时" + AppConfig.getInstance(activity).getWxDiscount() + "折）");
        }
        wxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The discount is read from AppConfig at click time, not when the dialog was
                // built, so a config refresh in between changes the amount charged.
                pay("weixin", AppConfig.getInstance(activity).getWxDiscount());
            }
        });
        alipayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay("alipay", AppConfig.getInstance(activity).getAlipayDiscount());
            }
        });
        qqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay("QQpay", AppConfig.getInstance(activity).getQqDiscount());
            }
        });
        unionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay("Unionpay", AppConfig.getInstance(activity).getUnionDiscount());
            }
        });
        // Visibility is set last; the button of a disabled channel is hidden but still has its
        // label and listener.
        unionBtn.setVisibility(AppConfig.getInstance(activity).isUnionEnabled() ? View.VISIBLE : View.GONE);
        qqBtn.setVisibility(AppConfig.getInstance(activity).isQqEnabled() ? View.VISIBLE : View.GONE);
        alipayBtn.setVisibility(AppConfig.getInstance(activity).isAlipayEnabled() ? View.VISIBLE : View.GONE);
        wxBtn.setVisibility(AppConfig.getInstance(activity).isWxEnabled() ? View.VISIBLE : View.GONE);
    }
}
