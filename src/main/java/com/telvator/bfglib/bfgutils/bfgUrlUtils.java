package com.telvator.bfglib.bfgutils;

import android.text.TextUtils;

public class bfgUrlUtils {
    /**
     * Checks if the provided host name or navigation tag is a referral URL
     *
     * @param hostName      URI host name
     * @param navigationTag navigation tag
     * @return boolean to indicate if the URL is a referral URL or not
     */
    public static boolean isReferralUrl(String hostName, String navigationTag) {
        if ((!TextUtils.isEmpty(navigationTag) && navigationTag.equals("BFG_REDIRECT_URL")) ||
                hostName.contains("hastrk3.com") ||
                hostName.contains("tlnk.io") ||
                hostName.contains("measurementapi.com")) {
            //Check if the URL includes REDIRECT tag, or tracks hastrk3.com,
            //tlnk.io or measurementapi.com domain
            return true;
        }

        return false;
    }
}
