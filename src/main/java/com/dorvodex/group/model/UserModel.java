/*
 * Single in-memory record of the current group user, shared through getInstance. Login fills the
 * identity fields through the setters, and parseContent takes the uid and balance from the server
 * reply. Nothing is persisted, so the values last only while the process lives.
 */
package com.dorvodex.group.model;

import org.json.JSONObject;

/**
 * 红包群当前用户
 */
public class UserModel {

    private static final UserModel INSTANCE = new UserModel();

    private int uid;
    private String face;
    private String nickname;
    private String openId;
    private String loginType;
    private float balance;
    private long delay;
    private float pendingAmount;

    public static UserModel getInstance() {
        return INSTANCE;
    }

    /**
     * 读取注册接口返回的content：uid、余额
     */
    public void parseContent(JSONObject content) {
        // A missing "uid" keeps the current uid, but a missing "balance" resets the balance to 0.
        // After {"uid":7}, uid is 7 and balance is 0.0, whatever it was before.
        uid = content.optInt("uid", uid);
        balance = (float) content.optDouble("balance", 0);
    }

    /**
     * Adds locally with no server round trip; a negative amount lowers the balance.
     */
    public void addBalance(float amount) {
        balance += amount;
    }

    public float getBalance() {
        return balance;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setPendingAmount(float pendingAmount) {
        this.pendingAmount = pendingAmount;
    }
}
