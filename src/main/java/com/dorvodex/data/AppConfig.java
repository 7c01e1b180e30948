/*
 * Holds one process-wide configuration object. The update check fills its switches, discounts,
 * contact fields and link fields through the setters, and the rest of the app reads them back
 * through the getters. Fixed values come from resources instead: the WeChat app id and secret, and
 * the use_new_config flag. Products are read lazily from the raw products.json. The instance is
 * tied to the application context, so every Activity shares the same values for as long as that
 * context stays the same.
 */
package com.dorvodex.data;

import android.content.Context;

import com.dorvodex.R;
import com.dorvodex.util.PrefsStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用配置，版本更新信息中读取的开关、折扣等
 */
public class AppConfig {

    /**
     * Shared instance, replaced only when a call brings a different application context.
     */
    private static AppConfig instance;

    /**
     * Always the application context, since getInstance passes nothing else, so the singleton
     * keeps no Activity alive.
     */
    private final Context context;
    /**
     * Parsed products.json; it stays null until the first getProduct call parses the resource.
     */
    private JSONArray products;
    private long kfUpdateTime;
    private boolean hasUpdate;
    private boolean updateChecked;
    private String command;
    private String downloadBaseUrl;
    private String shareUrl;
    private String jihuo;
    private String qqkf1;
    private String qqkf2;
    private String wxkf;
    private String group;
    private String email;
    private String phone;
    private boolean pointEnabled;
    private boolean unionEnabled;
    private boolean qqEnabled;
    private boolean alipayEnabled;
    private boolean rewardEnabled;
    private boolean recommEnabled;
    private boolean hbgroupEnabled;
    private String wxhbName;
    private String event;
    private boolean wxEnabled;
    private boolean vidEnabled;
    /**
     * Discounts are stored exactly as given to the setters, with no range check or conversion.
     */
    private float unionDiscount;
    private float qqDiscount;
    private float alipayDiscount;
    private float wxDiscount;
    private String db;
    private String baby;
    private String splashIcon;
    private String splashUrl;

    private AppConfig(Context context) {
        this.context = context;
    }

    /**
     * 每个应用一个实例
     */
    public static synchronized AppConfig getInstance(Context context) {
        // Normalising to the application context first lets an Activity and the Application
        // compare equal below. Only a new application, such as one a test runner creates, yields a
        // new instance, and that drops every value set so far.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppConfig(app);
        }
        return instance;
    }

    /**
     * 是否使用新的更新配置，见资源 use_new_config
     */
    public boolean useNewConfig() {
        return context.getResources().getBoolean(R.bool.use_new_config);
    }

    /**
     * Both WeChat values come from string resources, so they are fixed per build rather than taken
     * from the update JSON.
     */
    public String getAppId() {
        return context.getString(R.string.wx_app_id);
    }

    public String getAppSecret() {
        return context.getString(R.string.wx_app_secret);
    }

    /**
     * 从商品列表(res/raw/products.json)中查找商品
     */
    public synchronized Product getProduct(String id) {
        // The method is synchronized, so two threads cannot both see products as null and parse
        // the resource twice.
        try {
            if (products == null) {
                // The stream is closed by try-with-resources. The "\\A" delimiter matches only at
                // the start of input, so next() returns the whole resource as one token, which is
                // then parsed as a JSON array and cached.
                try (InputStream in = context.getResources().openRawResource(R.raw.products)) {
                    products = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
            }
            // Linear scan in file order, so with duplicate ids the first entry wins. Each hit
            // builds a new Product; for example, {"id":"svip","name":"x","price":30} gives a price
            // of 30.0f.
            for (int i = 0; i < products.length(); i++) {
                JSONObject json = products.getJSONObject(i);
                if (json.getString("id").equals(id)) {
                    return new Product(id, json.getString("name"), (float) json.getDouble("price"));
                }
            }
        } catch (IOException | JSONException e) {
            // A read or parse failure is only logged. If parsing failed, products stays null and
            // the next call tries again. Either way the caller gets null, the same as for an
            // unknown id.
            e.printStackTrace();
        }
        return null;
    }

    public void setPurchased(String productId, boolean purchased) {
        // Stored as a boolean (type 2) under "purchased_" plus the id, for example
        // "purchased_svip". PrefsStore writes with apply(), so the value reaches disk
        // asynchronously.
        PrefsStore.put(context, "purchased_" + productId, purchased, 2);
    }

    public String getDownloadBaseUrl() {
        return downloadBaseUrl;
    }

    public long getKfUpdateTime() {
        return kfUpdateTime;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public void setUpdateChecked(boolean updateChecked) {
        this.updateChecked = updateChecked;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setDownloadBaseUrl(String downloadBaseUrl) {
        this.downloadBaseUrl = downloadBaseUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setJihuo(String jihuo) {
        this.jihuo = jihuo;
    }

    public String getJihuo() {
        return jihuo;
    }

    public void setQqkf1(String qqkf1) {
        this.qqkf1 = qqkf1;
    }

    public void setQqkf2(String qqkf2) {
        this.qqkf2 = qqkf2;
    }

    public void setWxkf(String wxkf) {
        this.wxkf = wxkf;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPointEnabled(boolean pointEnabled) {
        this.pointEnabled = pointEnabled;
    }

    public void setUnionEnabled(boolean unionEnabled) {
        this.unionEnabled = unionEnabled;
    }

    public boolean isUnionEnabled() {
        return unionEnabled;
    }

    public void setQqEnabled(boolean qqEnabled) {
        this.qqEnabled = qqEnabled;
    }

    public boolean isQqEnabled() {
        return qqEnabled;
    }

    public void setAlipayEnabled(boolean alipayEnabled) {
        this.alipayEnabled = alipayEnabled;
    }

    public boolean isAlipayEnabled() {
        return alipayEnabled;
    }

    public void setRewardEnabled(boolean rewardEnabled) {
        this.rewardEnabled = rewardEnabled;
    }

    public void setRecommEnabled(boolean recommEnabled) {
        this.recommEnabled = recommEnabled;
    }

    public void setHbgroupEnabled(boolean hbgroupEnabled) {
        this.hbgroupEnabled = hbgroupEnabled;
    }

    public void setWxhbName(String wxhbName) {
        this.wxhbName = wxhbName;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setWxEnabled(boolean wxEnabled) {
        this.wxEnabled = wxEnabled;
    }

    public boolean isWxEnabled() {
        return wxEnabled;
    }

    public void setVidEnabled(boolean vidEnabled) {
        this.vidEnabled = vidEnabled;
    }

    public void setUnionDiscount(float unionDiscount) {
        this.unionDiscount = unionDiscount;
    }

    public float getUnionDiscount() {
        return unionDiscount;
    }

    public void setQqDiscount(float qqDiscount) {
        this.qqDiscount = qqDiscount;
    }

    public float getQqDiscount() {
        return qqDiscount;
    }

    public void setAlipayDiscount(float alipayDiscount) {
        this.alipayDiscount = alipayDiscount;
    }

    public float getAlipayDiscount() {
        return alipayDiscount;
    }

    public void setWxDiscount(float wxDiscount) {
        this.wxDiscount = wxDiscount;
    }

    public float getWxDiscount() {
        return wxDiscount;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public void setBaby(String baby) {
        this.baby = baby;
    }

    public void setSplashIcon(String splashIcon) {
        this.splashIcon = splashIcon;
    }

    public void setSplashUrl(String splashUrl) {
        this.splashUrl = splashUrl;
    }
}
