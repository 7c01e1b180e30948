/*
 * Launcher screen: it starts the update check as soon as the layout is set, then wires two buttons
 * that each open a dialog. The group button passes LoginDialog the saved login info. The SVIP
 * button passes DiscountDialog the "svip" product from AppConfig.
 */
package com.dorvodex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dorvodex.data.AppConfig;
import com.dorvodex.dialog.DiscountDialog;
import com.dorvodex.group.dialog.LoginDialog;
import com.dorvodex.util.PrefsStore;
import com.dorvodex.util.UpdateChecker;

/**
 * 启动页：检测更新，进入红包群，开通SVIP
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UpdateChecker.start(this);
        findViewById(R.id.group_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PrefsStore type 1 reads a String and yields "" when nothing is saved, so the
                // dialog never receives null here.
                new LoginDialog(MainActivity.this, (String) PrefsStore.get(MainActivity.this, "loginInfo", 1)).show();
            }
        });
        findViewById(R.id.svip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DiscountDialog(MainActivity.this, AppConfig.getInstance(MainActivity.this).getProduct("svip"),
                        "SVIP").show();
            }
        });
    }
}
