/*
 * Centred variant of the linear strategy. Orientation parsing and the LinearLayout itself come
 * from the parent class, and both the layout's gravity and each child's own gravity are set to
 * center.
 */
package co.midalor.xmlscene.view.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A linear layout ("vertical" or "horizontal") whose children keep their own size and sit in its middle.
 */
public class CenterLinearViewLayoutStrategy extends LinearViewLayoutStrategy {

    public CenterLinearViewLayoutStrategy(String attributes) {
        super(attributes);
    }

    @Override
    public ViewGroup createViewGroup(Context context) {
        LinearLayout layout = (LinearLayout) super.createViewGroup(context);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    @Override
    public void addChild(ViewGroup parent, View child) {
        // Replaces the parent's params: children wrap their content in both directions, so in
        // vertical mode they no longer stretch to the container's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        parent.addView(child, params);
    }
}
