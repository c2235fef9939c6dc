package com.telvator.bfglib.bfgreporting;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

/**
 * Keeps the data object of an event sent to MTS (a bfgStandardParams) to the fields it marks
 * with @Expose.
 */
public class bfgStandardParamsExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return bfgStandardParams.class.isAssignableFrom(f.getDeclaringClass()) && f.getAnnotation(Expose.class) == null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
