/*
 * Value holder for one debug store product. The constructor stores its seven arguments in private
 * fields, and each final getter returns one field unchanged, so an instance has no way to change
 * after it is built.
 */
package com.telvator.bfglib;

public class bfgDebugStoreProductInfo {
    private String mSku;
    private double mPrice;
    /**
     * Stored as a double like the price, and the constructor does not check it against the price.
     */
    private double mPrice_micros;
    private String mCurrency;
    private String mTitle;
    private String mDescription;
    private boolean mConsumable;

    public bfgDebugStoreProductInfo(String sku, double price, double price_micros, String currency, String title, String description, boolean consumable) {
        mSku = sku;
        mPrice = price;
        mPrice_micros = price_micros;
        mCurrency = currency;
        mTitle = title;
        mDescription = description;
        mConsumable = consumable;
    }

    public final String get_sku() {
        return mSku;
    }
    public final double get_price() {
        return mPrice;
    }
    public final double get_price_micros() {
        return mPrice_micros;
    }
    public final String get_currency() {
        return mCurrency;
    }
    public final String get_title() {
        return mTitle;
    }
    public final String get_description() {
        return mDescription;
    }
    public final boolean get_consumable() { return mConsumable; }
}
