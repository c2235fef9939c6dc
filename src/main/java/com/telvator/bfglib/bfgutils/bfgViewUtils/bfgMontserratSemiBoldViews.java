package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Class that houses the {@code Button} and {@code TextView} representation
 * of the Montserrat Semi-Bold font
 */
public class bfgMontserratSemiBoldViews {
    /**
     * Custom Montserrat Semi-Bold button
     */
    public static class bfgMontserratSemiBoldButton extends AppCompatButton {

        /**
         * Contructor for {@code bfgMontserratSemiBoldButton}
         *
         * @param context that will be used by the view
         */
        public bfgMontserratSemiBoldButton(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

        /**
         * Contructor for {@code bfgMontserratSemiBoldButton}
         *
         * @param context that will be used by the view
         * @param attrs   any attribute set that will be applied to the view
         */
        public bfgMontserratSemiBoldButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

        /**
         * Contructor for {@code bfgMontserratSemiBoldButton}
         *
         * @param context      that will be used by the view
         * @param attrs        any attribute set that will be applied to the view
         * @param defStyleAttr is the default styling attribute
         */
        public bfgMontserratSemiBoldButton(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }
    }


    /**
     * Custom Montserrat Semi-Bold text view
     */
    public static class bfgMontserratSemiBoldTextView extends AppCompatTextView {

        /**
         * Contructor for {@code bfgMontserratSemiBoldTextView}
         *
         * @param context that will be used by the view
         */
        public bfgMontserratSemiBoldTextView(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

        /**
         * Contructor for {@code bfgMontserratSemiBoldTextView}
         *
         * @param context that will be used by the view
         * @param attrs   any attribute set that will be applied to the view
         */
        public bfgMontserratSemiBoldTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

        /**
         * Contructor for {@code bfgMontserratSemiBoldTextView}
         *
         * @param context      that will be used by the view
         * @param attrs        any attribute set that will be applied to the view
         * @param defStyleAttr is the default styling attribute
         */
        public bfgMontserratSemiBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }
    }
}
