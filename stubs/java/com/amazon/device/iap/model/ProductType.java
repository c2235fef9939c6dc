package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's ProductType. */
public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
