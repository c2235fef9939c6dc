package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Class that houses the {@code EditText} and {@code TextView} representation
 * of the Montserrat Medium font
 */
public class bfgMontserratMediumViews {
    /**
     * Custom Montserrat Medium edit text view
     */
    public static class bfgMontserratMediumEditTextView extends AppCompatEditText {

        /**
         * Contructor for {@code bfgMontserratMediumEditTextView}
         *
         * @param context that will be used by the view
         */
        public bfgMontserratMediumEditTextView(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }

        /**
         * Contructor for {@code bfgMontserratMediumEditTextView}
         *
         * @param context that will be used by the view
         * @param attrs   any attribute set that will be applied to the view
         */
        public bfgMontserratMediumEditTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }

        /**
         * Contructor for {@code bfgMontserratMediumEditTextView}
         *
         * @param context      that will be used by the view
         * @param attrs        any attribute set that will be applied to the view
         * @param defStyleAttr is the default styling attribute
         */
        public bfgMontserratMediumEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }
    }


    /**
     * Custom Montserrat Medium text view
     */
    public static class bfgMontserratMediumTextView extends AppCompatTextView {

        /**
         * Contructor for {@code bfgMontserratMediumTextView}
         *
         * @param context that will be used by the view
         */
        public bfgMontserratMediumTextView(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }

        /**
         * Contructor for {@code bfgMontserratMediumTextView}
         *
         * @param context that will be used by the view
         * @param attrs   any attribute set that will be applied to the view
         */
        public bfgMontserratMediumTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }

        /**
         * Contructor for {@code bfgMontserratMediumTextView}
         *
         * @param context      that will be used by the view
         * @param attrs        any attribute set that will be applied to the view
         * @param defStyleAttr is the default styling attribute
         */
        public bfgMontserratMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }
    }
}
