package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;

import java.util.regex.Pattern;

/**
 * Class offering a collection of text related utilities and helper methods.
 */
public class bfgTextUtils {
    private static final String TAG = bfgTextUtils.class.getSimpleName();

    /**
     * Retrieves a localized string value using the numerical resource ID that is provided
     *
     * @param context     a valid Android application context
     * @param resourceID  the resource ID to be used to grab the localized string
     * @param defaultText a fallback value to return if there is problem retrieving the string value
     * @return either the retrieved string value from the application resource or the default value
     */
    public static String getLocalizedString(Context context, int resourceID, String defaultText) {
        String text = null;

        try {
            text = context.getResources().getString(resourceID);
        } catch (Resources.NotFoundException e) {
            text = defaultText;
        }

        return text;
    }

    /**
     * Retrieves a localized string value using the string resource name that is provided
     *
     * @param context      a valid Android application context
     * @param resourceName the resource name to use to look up the string resource
     * @param defaultText  a fallback value to return if there is problem retrieving the string value
     * @return either the retrieved string value or the default value
     */
    public static String getLocalizedString(Context context, String resourceName, String defaultText) {
        int result = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());

        if (result != 0) {
            return getLocalizedString(context, result, defaultText);
        } else {
            return defaultText;
        }
    }


    public static CharSequence getLocalizedRaveAssetString(Context context, CharSequence stringKey) {

        return RaveAssetsContext.getInstance().getString(context, stringKey);
    }

    /**
     * Parses the provided string to get a usable integer from it
     *
     * @param intStr the text to extract the integer value from
     * @return either the numerical value of the integer string or the default value
     */
    public static int parseInt(String intStr, int defaultValue) {
        try {
            return Integer.parseInt(intStr);
        } catch (NumberFormatException e) {
            bfgLog.debug(TAG, "Error occurred while parsing integer: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Parses the provided string to get an integer from it
     *
     * @param str the hex integer string to extract the value from
     * @return hex identifier value parsed from the provided string
     */
    public static int hexToInt(String str, int defaultValue) {
        if (str != null) {
            try {
                if (str.startsWith("0x") || str.startsWith("0X")) {
                    str = str.substring(2);
                }
                return (int) (hexToLong(str, defaultValue) & 0xffffffff);
            } catch (Exception e) {
                bfgLog.debug(TAG, "Error occurred while parsing hex integer: " + e.getMessage());
            }
        }
        return defaultValue;
    }

    /**
     * Parses the provided string to get a long from it
     *
     * @param str the hex identifier string to extract the value from
     * @return hex identifier value parsed from the provided string
     */
    public static long hexToLong(String str, long defaultValue) {
        if (str != null) {
            try {
                if (str.startsWith("0x") || str.startsWith("0X")) {
                    str = str.substring(2);
                }
                return Long.parseLong(str, 16);
            } catch (Exception e) {
                bfgLog.debug(TAG, "Error occurred while parsing hex to long: " + e.getMessage());
            }
        }
        return defaultValue;
    }

    /**
     * Splits a string into a string array of trimmed substrings around a literal separator
     *
     * @param stringToSplit the string that is to be split
     * @param separator     the literal separator to use to split the string
     * @return array of the substrings of the string that was split
     */
    public static String[] split(String stringToSplit, String separator) {
        String[] splitString = null;
        if (stringToSplit != null) {
            if (!TextUtils.isEmpty(separator)) {
                Pattern p = Pattern.compile(separator, Pattern.LITERAL);
                splitString = p.split(stringToSplit);
                //trim white spaces from substrings array
                for (int i = 0; i < splitString.length; i++) {
                    splitString[i] = splitString[i].trim();
                }
            } else {
                splitString = new String[]{stringToSplit};
            }
        }
        return splitString;
    }

}
