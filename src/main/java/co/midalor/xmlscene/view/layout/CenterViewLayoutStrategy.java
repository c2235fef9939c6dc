package co.midalor.xmlscene.view.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Children on top of each other, each in the middle of the container (the later child on top).
 */
public class CenterViewLayoutStrategy implements IViewLayoutStrategy {

    @Override
    public ViewGroup createViewGroup(Context context) {
        return new FrameLayout(context);
    }

    @Override
    public void addChild(ViewGroup parent, View child) {
        parent.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
