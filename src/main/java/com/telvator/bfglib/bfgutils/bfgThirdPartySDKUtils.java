package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.os.Build;

public class bfgThirdPartySDKUtils {
    public static boolean canInitializeUpsight(Context context) {
        // Upsight is not initialized when the app targets and the device runs API 26 or newer.
        boolean shouldSupressUpsightOnOreo = bfgAppUtils.getTargetSdkVersion(context) >= 26
                && Build.VERSION.SDK_INT >= 26;

        return !shouldSupressUpsightOnOreo;
    }
}
