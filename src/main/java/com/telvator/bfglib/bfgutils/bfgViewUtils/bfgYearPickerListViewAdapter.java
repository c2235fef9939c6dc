/*
 * Supplies the rows of a year picker list, one year per row, counting down from the current
 * calendar year. getView turns a row position into a year and inflates a new row or reuses an old
 * one. It then passes the row's label to a YearLabelItem, which sets the text, color and typeface.
 * The row matching the selected year gets the bold font and the selected color; every other row
 * gets the medium font and the unselected color.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvator.bfglib.R;

import java.util.Calendar;

public class bfgYearPickerListViewAdapter extends ArrayAdapter<String> {
    public final static float BFG_DEFAULT_YEAR_PICKER_TITLE_TEXT_SIZE = 21f;
    /**
     * Row count: position 0 is the current year, so the last row (position 98) is 98 years
     * earlier.
     */
    private static final int BFG_YEAR_RANGE = 99;

    private final Context mContext;
    private final int mSelectedYear;
    /**
     * Read once when the adapter is built, so every row's year is counted from that moment.
     */
    private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);

    public bfgYearPickerListViewAdapter(Context context, int selectedYear) {
        // The array of 99 null entries only sets the item count; the row text comes from getView,
        // not from this array.
        super(context, R.layout.bfg_year_picker_item, new String[BFG_YEAR_RANGE]);
        mContext = context;
        mSelectedYear = selectedYear;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Example: in 2024, position 3 shows 2021.
        int year = mCurrentYear - position;

        YearLabelItem currentItem;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bfg_year_picker_item, parent, false);

            TextView yearLabel = (TextView) convertView.findViewById(R.id.year_label);
            currentItem = new YearLabelItem(mContext, yearLabel);
            // Storing the holder in the tag lets a recycled row skip the findViewById lookup.
            convertView.setTag(currentItem);
        } else {
            currentItem = (YearLabelItem) convertView.getTag();
        }

        String currentItemText = Integer.toString(year);
        currentItem.setText(currentItemText);
        // Set on every bind, because a reused row may still carry the selected styling of another
        // year.
        currentItem.setSelected(mSelectedYear == year);

        return convertView;
    }

    private class YearLabelItem {
        private static final String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";
        private static final String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";

        final Context mContext;
        final TextView yearLabel;

        public YearLabelItem(Context context, TextView label) {
            mContext = context;
            yearLabel = label;
        }

        public void setText(String text) {
            yearLabel.setText(text);
        }

        /**
         * Each call builds a Typeface from the asset path and picks the matching color resource.
         */
        public void setSelected(boolean selected) {
            if (selected) {
                yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.selected_year_label));
                Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), BFG_BOLD_FONT_FILE_PATH);
                yearLabel.setTypeface(typeface);
            } else {
                yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.unselected_year_label));
                Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
                yearLabel.setTypeface(typeface);
            }
        }
    }
}
