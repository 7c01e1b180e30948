/*
 * Fixed-size 320×400 dp dialog showing the group rules layout; the OK button only closes it, and
 * no other state is touched.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.View;

import com.dorvodex.R;
import com.dorvodex.util.CommonUtils;
import com.dorvodex.dialog.BaseDialog;

public class RuleDialog extends BaseDialog {

    public RuleDialog(final Activity activity) {
        super(activity, R.layout.dialog_group_rule);

        setSize(CommonUtils.dp(activity, 320.0F), CommonUtils.dp(activity, 400.0F));
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSafely();
            }
        });
    }
}
