/*
 * Group screen: after the layout is set, one button opens RuleDialog and the other opens
 * PayHintDialog. Each tap builds and shows a fresh dialog bound to this Activity, and none is
 * reused. The two handlers share no state.
 */
package com.dorvodex.group.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dorvodex.R;
import com.dorvodex.group.dialog.PayHintDialog;
import com.dorvodex.group.dialog.RuleDialog;

/**
 * 红包群
 */
public class GroupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        findViewById(R.id.rule_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RuleDialog(GroupActivity.this).show();
            }
        });
        findViewById(R.id.recharge_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PayHintDialog(GroupActivity.this).show();
            }
        });
    }
}
