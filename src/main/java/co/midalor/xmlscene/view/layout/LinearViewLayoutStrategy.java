/*
 * Linear strategy: the constructor turns the attribute text into one orientation flag, and that
 * flag decides both the LinearLayout's orientation and the width each added child gets.
 */
package co.midalor.xmlscene.view.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Children one after the other: "vertical" (the default; each child as wide as the container) or "horizontal".
 */
public class LinearViewLayoutStrategy implements IViewLayoutStrategy {

    protected final boolean horizontal;

    public LinearViewLayoutStrategy(String attributes) {
        // Only "horizontal", in any case and with surrounding spaces, gives horizontal;
        // "vertical", an empty string or any other word gives vertical.
        horizontal = attributes.trim().equalsIgnoreCase("horizontal");
    }

    @Override
    public ViewGroup createViewGroup(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        return layout;
    }

    @Override
    public void addChild(ViewGroup parent, View child) {
        // Vertical children match the container's width, while horizontal ones wrap their content
        // so they sit side by side.
        parent.addView(child, new LinearLayout.LayoutParams(horizontal ? ViewGroup.LayoutParams.WRAP_CONTENT
                : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
