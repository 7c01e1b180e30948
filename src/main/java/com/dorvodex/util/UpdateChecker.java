/*
 * Fetches a JSON config from one of two URLs and stores many of its values in AppConfig. When the
 * config lists a newer versionCode, it offers an update that downloads and installs an APK.
 * Network callbacks only post messages to handler, which does all UI and state work: 0 after the
 * config is parsed, 1 for download progress, 2 when the download finishes and 3 when it fails.
 * activity, versionInfo and progressDialog are shared between the callbacks and the handler.
 * versionInfo must be set before message 0 is handled or the update dialog is built, and
 * progressDialog must exist before downloadApk reports progress.
 */
package com.dorvodex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.analytics.core.Analytics;
import com.dorvodex.R;
import com.dorvodex.data.AppConfig;
import com.dorvodex.dialog.BaseDialog;

/**
 * 检测版本信息更新
 */
public class UpdateChecker {

    /**
     * Set by checkUpdate and used by handler for system services, dialogs and finishing the
     * screen.
     */
    private Activity activity;
    /**
     * Parsed response of the last successful request; null until one arrives.
     */
    private VersionInfo versionInfo;
    /**
     * Created only when the user taps update in UpdateDialog.
     */
    private ProgressDialog progressDialog;
    // 主下载地址不存在时是否已改用备用地址
    private boolean usedBackupUrl;
    /**
     * Constructed in a field initializer, so it binds to the Looper of the thread that creates the
     * checker, normally the main thread, and all message handling runs there.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each successful check copies any non-empty command from the fetched config
                    // to the clipboard under the label "command".
                    if (!CommonUtils.isEmpty(AppConfig.getInstance(activity).getCommand())) {
                        ((ClipboardManager) activity.getSystemService(Context
                                .CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText
                                ("command", AppConfig.getInstance(activity).getCommand()));
                    }
                    // An update is offered only when the fetched versionCode is strictly greater
                    // than the installed one; an equal or lower code ends the check.
                    if (versionInfo.versionCode > CommonUtils.getVersionCode(activity)) {
                        AppConfig.getInstance(activity).setHasUpdate(true);
                        new UpdateDialog(activity).show();
                    } else {
                        AppConfig.getInstance(activity).setUpdateChecked(true);
                        // A stored true flag means a downloaded APK was handed to the installer
                        // earlier. Now that no newer version is listed, the completion event is
                        // sent once and the flag is cleared.
                        if ((boolean) PrefsStore.get(activity, "isUpdateInstall", 2)) {
                            Analytics.onEvent("版本更新", "更新完成");
                            PrefsStore.put(activity, "isUpdateInstall", false, 2);
                        }
                    }
                    break;
                case 1:
                    // msg.obj holds the count boxed in onProgress.
                    progressDialog.setProgress((int) msg.obj);
                    break;
                case 2:
                    Analytics.onEvent("版本更新", "下载完成");
                    // Set before installing so the next check can report completion in message 0.
                    PrefsStore.put(activity, "isUpdateInstall", true, 2);
                    CommonUtils.installApk(activity, (String) msg.obj);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The activity is finished right after the installer is launched and the
                    // progress dialog is closed.
                    activity.finish();
                    break;
                case 3:
                    Toast.makeText(activity, "更新版本出错了！！！", Toast.LENGTH_SHORT).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    AppConfig.getInstance(activity).setUpdateChecked(true);
                    AppConfig.getInstance(activity).setHasUpdate(false);
                    // Holds the version of the last reported failure, so the error event is sent
                    // at most once per versionCode; failing twice on version 12 reports only the
                    // first time.
                    int failVersion = (int) PrefsStore.get(activity, "updateFailVersion", 0);
                    if (versionInfo.versionCode > failVersion) {
                        PrefsStore.put(activity, "updateFailVersion", versionInfo.versionCode, 0);
                        Analytics.onEvent("版本更新", "更新出错");
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    // 静态入口
    public static void start(Activity activity) {
        // Each call makes a new checker, so usedBackupUrl starts false, and versionInfo starts
        // null so a request is always sent.
        new UpdateChecker().checkUpdate(activity);
    }

    private void downloadApk(final Context context, String apkUrl, final String filePath) {
        HttpClient.download(apkUrl, filePath, new HttpClient.DownloadCallback<File>() {
            @Override
            public void onProgress(int count) {
                // Progress is posted only when no progress message is pending and the count is
                // higher than the one shown. This throttles updates and ignores values that go
                // backwards.
                if (!handler.hasMessages(1) && count > progressDialog.getProgress()) {
                    handler.sendMessageDelayed(handler.obtainMessage(1, count), 0);
                }
            }

            @Override
            public void onSuccess(File s) {
                // The target path, not the File argument, goes to the handler, which passes it to
                // the installer.
                handler.sendMessage(handler.obtainMessage(2, filePath));
            }

            @Override
            public void onFailure(Exception e) {
                // Only the first FileNotFoundException triggers a single retry from the download
                // base URL with a fixed file name. Any other error, or a failed retry, ends in
                // message 3.
                if (!usedBackupUrl && e instanceof FileNotFoundException) {
                    usedBackupUrl = true;
                    downloadApk(context, AppConfig.getInstance(context).getDownloadBaseUrl() + context
                            .getString(R.string.appkey) + "_3031.apk", filePath);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    public void checkUpdate(final Activity activity) {
        this.activity = activity;
        // A new request is skipped only while the APK at the last known apkPath is still
        // downloading.
        if (versionInfo == null || !HttpClient.isDownloading(versionInfo.apkPath)) {
            // Both flags are cleared first, so readers of AppConfig see the check as pending until
            // a callback sets them.
            AppConfig.getInstance(activity).setUpdateChecked(false);
            AppConfig.getInstance(activity).setHasUpdate(false);
            // useNewConfig chooses between the two JSON sources; the same choice later decides how
            // VersionInfo reads the WeChat flag.
            HttpClient.get(AppConfig.getInstance(activity).useNewConfig() ?
                    "http://update-a.example/open/qhb.update3.json"
                    : "http://update-b.example:8090/gg/qhb/json/qhb.update.json",
                    new HttpClient.HttpCallback<String>() {
                        @Override
                        public void onFailure(Exception e) {
                            // On a network failure the check is marked done, hasUpdate stays false
                            // and no dialog is shown.
                            AppConfig.getInstance(activity).setUpdateChecked(true);
                        }

                        @Override
                        public void onSuccess(String s) {
                            // Parsing runs on the callback thread; only the UI work is posted to
                            // handler.
                            versionInfo = new VersionInfo(activity, s);
                            handler.sendEmptyMessage(0);
                        }
                    });
        }
    }

    /**
     * Inner class, so it can read versionInfo and set progressDialog of the enclosing checker; it
     * is built only from message 0, after versionInfo is set.
     */
    class UpdateDialog extends BaseDialog {

        public UpdateDialog(final Context context) {
            super(context, R.layout.dialog_update);
            Analytics.onEvent("版本更新", "提示更新");
            TextView descTv = (TextView)findViewById(R.id.desc_tv);
            descTv.setText(versionInfo.desc);
            // Long release notes scroll inside the text view instead of growing the dialog.
            descTv.setMovementMethod(ScrollingMovementMethod.getInstance());
            findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.onEvent("版本更新", "点击更新");
                    // The progress dialog must exist before downloadApk starts, because onProgress
                    // reads its current progress.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle("更新进度");
                    progressDialog.setCancelable(false);
                    // With a max of 100, progress counts are shown as parts of 100.
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                    downloadApk(context, versionInfo.apkPath,
                            CommonUtils.getDownloadDir(context) + "/" + versionInfo.apkName);
                    // The update prompt closes, while the non-cancelable progress dialog stays up
                    // until message 2 or 3 closes it.
                    dismissSafely();
                }
            });
        }
    }

    /**
     * 版本信息
     */
    class VersionInfo {

        private int versionCode;
        private String versionName;
        private String desc;
        private String apkPath;
        private String apkName;

        /**
         * getInt, getString and getDouble throw JSONException on a missing or wrongly typed key,
         * and the catch only prints the trace. Every field and AppConfig value after the failing
         * key then keeps its previous value, although the constructor still completes. The optXxx
         * reads return an empty string or false instead of throwing.
         */
        public VersionInfo(Context context, String jsonString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String appkey = context.getString(R.string.appkey);
                versionCode = jsonObject.getInt("versionCode");
                versionName = jsonObject.getString("versionName");
                desc = jsonObject.getString("desc");
                // The base URL is saved before apkPath is built because apkPath reads it back from
                // AppConfig; the retry in downloadApk uses it too.
                AppConfig.getInstance(context).setDownloadBaseUrl(jsonObject.getString("url"));
                String channel = CommonUtils.getMetaData(context, "QHB_CHANNEL");
                // The download URL depends on the build's QHB_CHANNEL meta-data, while the saved
                // file name depends on versionName. For appkey "k", channel "c" and version "2.1",
                // the URL is base + "k_c.apk" and the file is "k_2.1.apk".
                apkPath = AppConfig.getInstance(context).getDownloadBaseUrl() + appkey + "_" + channel + ".apk";
                apkName = appkey + "_" + versionName + ".apk";
                AppConfig.getInstance(context).setShareUrl(jsonObject.getString("shareUrl"));
                AppConfig.getInstance(context).setJihuo(jsonObject.optString("jihuo"));
                // Falls back to "qqkf" when "jihuo" is missing or empty.
                if (CommonUtils.isEmpty(AppConfig.getInstance(context).getJihuo())) {
                    AppConfig.getInstance(context).setJihuo(jsonObject.optString("qqkf"));
                }
                // Contact details are refreshed only when more than an hour (3,600,000 ms) has
                // passed since the stored update time.
                if (System.currentTimeMillis() - AppConfig.getInstance(context).getKfUpdateTime() > 60 * 60 * 1000) {
                    Random random = new Random();
                    // Values are "|"-separated lists, and one entry is picked at random; "a|b|c"
                    // stores a, b or c with equal chance.
                    String[] qqs1 = jsonObject.getString("qqkf1").split("\\|");
                    if (!CommonUtils.isEmptyArray(qqs1)) {
                        AppConfig.getInstance(context).setQqkf1(qqs1[random.nextInt(qqs1.length)]);
                    }
                    String[] qqs2 = jsonObject.getString("qqkf2").split("\\|");
                    if (!CommonUtils.isEmptyArray(qqs2)) {
                        AppConfig.getInstance(context).setQqkf2(qqs2[random.nextInt(qqs2.length)]);
                    }
                    AppConfig.getInstance(context).setWxkf(jsonObject.getString("wxkf"));
                    String[] gps = jsonObject.getString("group").split("\\|");
                    if (!CommonUtils.isEmptyArray(gps)) {
                        AppConfig.getInstance(context).setGroup(gps[random.nextInt(gps.length)]);
                    }
                    AppConfig.getInstance(context).setEmail(jsonObject.getString("email"));
                    String[] phones = jsonObject.getString("phone").split("\\|");
                    if (!CommonUtils.isEmptyArray(phones)) {
                        AppConfig.getInstance(context).setPhone(phones[random.nextInt(phones.length)]);
                    }
                }
                AppConfig.getInstance(context).setPointEnabled(jsonObject.optBoolean("isPoint"));
                AppConfig.getInstance(context).setUnionEnabled(jsonObject.optBoolean("isUnion"));
                AppConfig.getInstance(context).setQqEnabled(jsonObject.optBoolean("isQQ"));
                AppConfig.getInstance(context).setAlipayEnabled(jsonObject.optBoolean("isAlipay"));
                AppConfig.getInstance(context).setRewardEnabled(jsonObject.optBoolean("isReward"));
                AppConfig.getInstance(context).setRecommEnabled(jsonObject.optBoolean("isRecomm"));
                AppConfig.getInstance(context).setHbgroupEnabled(jsonObject.optBoolean("isHbgroup"));
                AppConfig.getInstance(context).setWxhbName(jsonObject.optString("wxhbName"));
                AppConfig.getInstance(context).setEvent(jsonObject.optString("event"));
                // With the new config a plain boolean "isWX" decides; otherwise the "weixin" list
                // is used.
                if (AppConfig.getInstance(context).useNewConfig()) {
                    AppConfig.getInstance(context).setWxEnabled(jsonObject.optBoolean("isWX"));
                } else {
                    // In the legacy format, a first entry "yes" enables WeChat for all builds.
                    // Otherwise WeChat is first disabled, then enabled if any entry equals the
                    // appkey, so "no|k1|k2" with appkey k2 ends enabled. An empty string leaves
                    // the previous setting unchanged.
                    String wx = jsonObject.optString("weixin");
                    if (!CommonUtils.isEmpty(wx)) {
                        String[] wxs = wx.split("\\|");
                        for (int i = 0; i < wxs.length; i++) {
                            if (i == 0) {
                                if (wxs[i].equals("yes")) {
                                    AppConfig.getInstance(context).setWxEnabled(true);
                                    break;
                                } else {
                                    AppConfig.getInstance(context).setWxEnabled(false);
                                }
                            }
                            if (wxs[i].equals(appkey)) {
                                AppConfig.getInstance(context).setWxEnabled(true);
                                break;
                            }
                        }
                    }
                }
                // Reset first so that an empty or non-matching "vid" leaves the flag off.
                AppConfig.getInstance(context).setVidEnabled(false);
                String vidStr = jsonObject.optString("vid");
                if (!CommonUtils.isEmpty(vidStr)) {
                    String[] vids = vidStr.split("\\|");
                    for (int i = 0; i < vids.length; i++) {
                        // "all" counts only in first position; every other entry is compared with
                        // the channel.
                        if (i == 0 && vids[i].equals("all")) {
                            AppConfig.getInstance(context).setVidEnabled(true);
                            break;
                        }
                        if (vids[i].equals(channel)) {
                            AppConfig.getInstance(context).setVidEnabled(true);
                            break;
                        }
                    }
                }
                // These discounts are required keys; DiscountDialog applies them only when they
                // are strictly between 5 and 10.
                AppConfig.getInstance(context).setUnionDiscount((float) jsonObject.getDouble("unionDiscount"));
                AppConfig.getInstance(context).setQqDiscount((float) jsonObject.getDouble("qqDiscount"));
                AppConfig.getInstance(context).setAlipayDiscount((float) jsonObject.getDouble("alipayDiscount"));
                AppConfig.getInstance(context).setWxDiscount((float) jsonObject.getDouble("wxDiscount"));
                AppConfig.getInstance(context).setDb(jsonObject.optString("db"));
                AppConfig.getInstance(context).setBaby(jsonObject.optString("baby"));
                AppConfig.getInstance(context).setSplashIcon(jsonObject.optString("splashIcon"));
                AppConfig.getInstance(context).setSplashUrl(jsonObject.optString("splashUrl"));
                // Stored here and copied to the clipboard by message 0.
                AppConfig.getInstance(context).setCommand(jsonObject.optString("command"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
