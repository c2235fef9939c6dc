package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Class that houses the {@code TextView} representation
 * of the Montserrat Bold font
 */
public class bfgMontserratBoldViews {
    /**
     * Custom Montserrat Bold text view
     */
    public static class bfgMontserratBoldTextView extends AppCompatTextView {

        /**
         * Contructor for {@code bfgMontserratBoldTextView}
         *
         * @param context that will be used by the view
         */
        public bfgMontserratBoldTextView(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratBoldTypeface(getContext()));
        }

        /**
         * Contructor for {@code bfgMontserratBoldTextView}
         *
         * @param context that will be used by the view
         * @param attrs   any attribute set that will be applied to the view
         */
        public bfgMontserratBoldTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratBoldTypeface(getContext()));
        }

        /**
         * Contructor for {@code bfgMontserratBoldTextView}
         *
         * @param context      that will be used by the view
         * @param attrs        any attribute set that will be applied to the view
         * @param defStyleAttr is the default styling attribute
         */
        public bfgMontserratBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratBoldTypeface(getContext()));
        }
    }
}
