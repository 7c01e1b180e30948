/*
 * Mutable set of payment fields. Callers set the name, amount, pay type and product id,
 * PayLauncher sets the order number, and PayDispatcher reads all five back for analytics. No field
 * is checked or defaulted, so unset strings stay null and the amount stays 0.
 */
package com.dorvodex.pay.model;

/**
 * 支付订单
 */
public class PayOrder {

    private String orderNo;
    private String name;
    private float amount;
    private String payType;
    private String productId;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
