/*
 * Shows a modal list of years running back from the current year and reports the tapped year to a
 * listener. onSceneViewCreated builds a ListView backed by the inner adapter, scrolls it to the
 * initial year and adds it to the markup container. Row position p stands for the current year
 * minus p, both in the adapter and in onItemClick. The adapter binds each row through a
 * YearLabelItem holder, which sets a distinct colour and font for the initially selected year. A
 * tap with no listener set only closes the scene.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishYearSelectionListener;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

import com.telvator.bfglib.R;

import java.util.Calendar;

/*
 * RaveYearPickerScene is responsible for rendering the Big Fish specific flavour of the Year selector.
 *
*/

public class RaveYearPickerScene extends ModalWindowScene implements AdapterView.OnItemClickListener {
    private static final String XML_RESOURCE_NAME = "YearPickerScene.xml";
    private final int mSelectedYear;
    /**
     * Read once when the scene is constructed; the positions in onSceneViewCreated and onItemClick
     * are computed from it.
     */
    private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);

    private BigFishYearSelectionListener mBigFishYearSelectionListener;

    public RaveYearPickerScene(Activity activity) {
        this(activity, Calendar.getInstance().get(Calendar.YEAR));
    }
    /**
     * initialYear is highlighted only when it falls in the listed span, which runs from the
     * current year back 98 years.
     */
    public RaveYearPickerScene(Activity activity, int initialYear) {
        super(activity);
        mSelectedYear = initialYear;
    }

    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return "";
    }

    @Override
    public void onSceneViewCreated(ViewGroup rootLayout) {
        ListView yearListView = new ListView(getContext());
        yearListView.setAdapter(new BigFishYearPickerAdapter(getContext(), mSelectedYear));
        yearListView.setDivider(null);
        yearListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        yearListView.setOnItemClickListener(this);

        // Years count down from position 0, so a year 30 before the current one sits at position
        // 30.
        int selectedYearPosition = mCurrentYear - mSelectedYear;
        yearListView.setSelection(selectedYearPosition);
        // The scroll bar size is set only on Jelly Bean or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            yearListView.setScrollBarSize(25);
        }

        // The list is added to the container with the markup id year-picker-list-view.
        View yearPickerListViewContainer = findViewByXMLId("year-picker-list-view");
        ((ViewGroup)yearPickerListViewContainer).addView(yearListView);
    }


    public void setYearSelectionListener(BigFishYearSelectionListener listener)
    {
        mBigFishYearSelectionListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mBigFishYearSelectionListener != null)
        {
            // Reverses the position mapping: a tap on row 5 reports the current year minus 5.
            mBigFishYearSelectionListener.onYearSelected(mCurrentYear - position);
        }
        // The scene closes after any tap, whether or not a listener is set.
        finishScene(false);
    }


    /**
     * A view holder kept in each row's tag, so recycled rows skip the view lookup.
     */
    private class YearLabelItem {

        final private static String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";
        final private static String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";

        final Context mContext;
        final TextView yearLabel;

        public YearLabelItem(Context context, TextView yearLabel) {
            mContext = context;
            this.yearLabel = yearLabel;
        }

        public void setText(String text) {
            yearLabel.setText(text);
        }

        /**
         * Loads a typeface from assets on every bind: bold with the selected colour for the chosen
         * year, medium with the unselected colour otherwise.
         */
        public void setSelected(boolean isSelected) {
            if (isSelected) {
                yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.selected_year_label));
                Typeface bfgFontMedium  = Typeface.createFromAsset(mContext.getAssets(), BFG_BOLD_FONT_FILE_PATH);
                yearLabel.setTypeface(bfgFontMedium);
            } else {
                yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.unselected_year_label));
                Typeface bfgFontMedium  = Typeface.createFromAsset(mContext.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
                yearLabel.setTypeface(bfgFontMedium);
            }
        }
    }

    private class BigFishYearPickerAdapter extends ArrayAdapter<String> {

        /**
         * Sets the row count. The backing array holds 99 null entries used only for their length,
         * giving positions 0 to 98; getView builds each label from the position instead.
         */
        private static final int BFG_YEAR_RANGE = 99;
        private final Context mContext;
        private final int mSelectedYear;
        private final int mCurrentYear;

        public BigFishYearPickerAdapter(Context context, int selectedYear) {
            super(context, R.layout.bfg_year_picker_item, new String[BFG_YEAR_RANGE]);
            mContext = context;
            mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
            mSelectedYear = selectedYear;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            int itemYear = mCurrentYear - position;
            YearLabelItem yearLabelItem;

            // A new row is inflated and given a holder; a recycled row reuses the holder stored in
            // its tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.bfg_year_picker_item, parent, false);
                yearLabelItem = new YearLabelItem(mContext, (TextView) convertView.findViewById(R.id.year_label));
                convertView.setTag(yearLabelItem);
            } else {
                yearLabelItem = (YearLabelItem) convertView.getTag();
            }

            yearLabelItem.setText(Integer.toString(itemYear));
            // Every bind resets the style, so a recycled row that was selected does not keep its
            // highlight.
            yearLabelItem.setSelected(mSelectedYear == itemYear);

            return convertView;
        }
    }

}
