package com.telvator.bfglib.bfgreporting;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

/**
 * Keeps the device info block of an event (bfgStandardParams.deviceInfo) to the fields it marks
 * with @Expose, when an event is sent and when the saved queue is read back.
 */
public class bfgDeviceInfoExclusionStrat implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getDeclaringClass() == bfgStandardParams.bfgDeviceInfo.class && f.getAnnotation(Expose.class) == null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
