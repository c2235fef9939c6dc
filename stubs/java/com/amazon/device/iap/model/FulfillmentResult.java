package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's FulfillmentResult: whether the app delivered what a receipt sold. */
public enum FulfillmentResult { FULFILLED }
