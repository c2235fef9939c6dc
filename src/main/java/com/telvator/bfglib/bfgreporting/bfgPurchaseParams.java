/*
 * Carries purchase details for reporting, filled either from raw values or from a GooglePurchase
 * or AmazonPurchase. The store-specific constructors turn price, time, receipt and hash into the
 * shared fields. setTracking can later copy interstitial tracking fields onto the same object.
 */
package com.telvator.bfglib.bfgreporting;

import android.util.Base64;

import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.GooglePurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class bfgPurchaseParams extends bfgStandardParams implements Serializable {
    public bfgPurchaseParams(String pCurrency, Double pPrice, Long pTransactionTime, String pItemName, String pUserID, String pTransactionID, String pReceiptHash, String pReceipt, boolean pTestTransaction, String pSignature) {

        currency = pCurrency;
        price = pPrice;
        txTimestamp = pTransactionTime;
        productId = pItemName;
        userId = pUserID;
        transactionId = pTransactionID;
        receiptHash = pReceiptHash;
        receipt = pReceipt;
        testTransaction = pTestTransaction;
        signature = pSignature;
    }

    public bfgPurchaseParams(GooglePurchase purchase) {
        currency = purchase.getCurrencyCode();
        // Micros divided by one million, so "1990000" gives 1.99; a non-numeric string throws
        // NumberFormatException.
        price = Double.parseDouble(purchase.getPriceMicros()) / 1000000; // price in micros
        // Parsed as a long; a null or non-numeric server time throws NumberFormatException.
        txTimestamp = Long.parseLong(purchase.getServerTxTime());
        productId = purchase.getSku();
        // No user id comes from this source, and priceString stays null on this path.
        userId = null;
        transactionId = purchase.getOrderId();
        receiptHash = bfgUtils.MD5(purchase.getToken());
        // Base64 with no trailing padding and no line breaks, using the platform default charset
        // for the bytes; the hash above is taken from the token, not from the receipt.
        receipt = new String(Base64.encode(purchase.getReceipt().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
        signature = purchase.getSignature();
        // An empty order id marks the purchase as a test transaction; a null order id throws
        // NullPointerException here.
        testTransaction = purchase.getOrderId().equalsIgnoreCase("");
    }

    public bfgPurchaseParams(AmazonPurchase purchase) {
        currency = purchase.getCurrencyCode();
        // Unlike the Google path, the price arrives as a ready double and the display price string
        // is kept as well. Both the hash and the encoded value come from the receipt, and no
        // signature is set.
        price = purchase.getPriceDouble();
        priceString = purchase.getPrice();
        txTimestamp = Long.parseLong(purchase.getServerTxTime());
        productId = purchase.getSku();
        userId = purchase.getUserId();
        transactionId = purchase.getReceiptId();
        receiptHash = bfgUtils.MD5(purchase.getReceipt());
        receipt = new String(Base64.encode(purchase.getReceipt().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
        testTransaction = purchase.getTestTransaction();
    }

    @SerializedName("price") @Expose Double price;
    @SerializedName("priceString") @Expose String priceString;
    @SerializedName("currency") @Expose String currency;
    @SerializedName("txTimestamp") @Expose Long txTimestamp;
    @SerializedName("productId") @Expose public String productId;
    @SerializedName("userId") @Expose String userId;
    @SerializedName("transactionId") @Expose String transactionId;
    @SerializedName("receiptHash") @Expose String receiptHash;
    @SerializedName("receipt") @Expose String receipt;
    @SerializedName("testTransaction") @Expose boolean testTransaction;
    @SerializedName("signature") @Expose String signature;
    @SerializedName("channelSource") @Expose String channelSource;
    @SerializedName("channelSourceId") @Expose String channelSourceId;
    @SerializedName("overlayId") @Expose String overlayId;
    @SerializedName("hotspotTransitionId") @Expose String hotspotTransitionId;

    /**
     * A null argument leaves the four tracking fields as they were.
     */
    public void setTracking(bfgInterstitialTrackingParams tracking){
        if(tracking != null) {
            channelSource = tracking.channelSource;
            channelSourceId = tracking.channelSourceId;
            overlayId = tracking.overlayId;
            hotspotTransitionId = tracking.hotspotTransitionId;
        }
    }
}
