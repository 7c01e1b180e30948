/*
 * Immutable value built by AppConfig.getProduct from one products.json entry; the JSON double is
 * narrowed to a float price.
 */
package com.dorvodex.data;

/**
 * 商品
 */
public class Product {

    private final String id;
    private final String name;
    private final float price;

    public Product(String id, String name, float price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }
}
