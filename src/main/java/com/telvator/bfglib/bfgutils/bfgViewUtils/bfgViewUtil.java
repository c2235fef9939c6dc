package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * {@code bfgViewUtil} houses view resources and utility methods that can be leveraged
 * across multiple views
 */
public class bfgViewUtil {
    private static final String BFG_SEMI_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Semi-Bold.ttf";
    private static final String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";
    private static final String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";

    private static Typeface sMontserratSemiBoldTypeface;
    private static Typeface sMontserratMediumTypeface;
    private static Typeface sMontserratBoldTypeface;

    /**
     * Method to obtain the montserrat semi bold typeface font
     *
     * @param context used to create the font
     * @return {@code Typeface} font
     */
    public static Typeface getMontserratSemiBoldTypeface(Context context) {
        if (sMontserratSemiBoldTypeface == null) {
            sMontserratSemiBoldTypeface = Typeface.createFromAsset(context.getAssets(), BFG_SEMI_BOLD_FONT_FILE_PATH);
        }

        return sMontserratSemiBoldTypeface;
    }

    /**
     * Method to obtain the montserrat medium typeface font
     *
     * @param context used to create the font
     * @return {@code Typeface} font
     */
    public static Typeface getMontserratMediumTypeface(Context context) {
        if (sMontserratMediumTypeface == null) {
            sMontserratMediumTypeface = Typeface.createFromAsset(context.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
        }

        return sMontserratMediumTypeface;
    }

    /**
     * Method to obtain the montserrat bold typeface font
     *
     * @param context used to create the font
     * @return {@code Typeface} font
     */
    public static Typeface getMontserratBoldTypeface(Context context) {
        if (sMontserratBoldTypeface == null) {
            sMontserratBoldTypeface = Typeface.createFromAsset(context.getAssets(), BFG_BOLD_FONT_FILE_PATH);
        }

        return sMontserratBoldTypeface;
    }
}
