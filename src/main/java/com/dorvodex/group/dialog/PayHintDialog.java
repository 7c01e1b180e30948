/*
 * Fixed-size prompt that shows the current UserModel balance; its pay button opens PayDialog and
 * then closes this prompt.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.util.CommonUtils;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.model.UserModel;

public class PayHintDialog extends BaseDialog {

    public PayHintDialog(final Activity activity) {
        super(activity, R.layout.dialog_group_pay_hint);

        setSize(CommonUtils.dp(activity, 320.0F), CommonUtils.dp(activity, 390.0F));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A left margin of 10 dp shifts the full-size content within the 320×390 dp window.
        params.leftMargin = CommonUtils.dp(activity, 10.0F);
        getContentView().setLayoutParams(params);

        TextView moneyView = (TextView) findViewById(R.id.money_tv);
        moneyView.setText("当前账户余额\n" + UserModel.getInstance().getBalance());

        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The payment dialog is shown before this one is dismissed, since both are created
                // from the same activity.
                new PayDialog(activity).show();
                dismissSafely();
            }
        });
    }
}
