/*
 * Relative strategy: the constructor splits the attribute text into words once. Every child added
 * then gets the same RelativeLayout rules, one rule per recognised word, so all children of the
 * container are pinned to the same sides.
 */
package co.midalor.xmlscene.view.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Children placed against the container's sides the attributes name ("top", "bottom", "left", "right",
 * "center"), e.g. "relative top right" for a corner.
 */
public class RelativeLayoutStrategy implements IViewLayoutStrategy {

    private final String[] sides;

    public RelativeLayoutStrategy(String attributes) {
        // Splits on runs of whitespace; an empty string gives one empty word, which matches no
        // side.
        sides = attributes.trim().split("\\s+");
    }

    @Override
    public ViewGroup createViewGroup(Context context) {
        return new RelativeLayout(context);
    }

    @Override
    public void addChild(ViewGroup parent, View child) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Word order doesn't matter and unknown words are skipped. For example, "top right" adds
        // ALIGN_PARENT_TOP and ALIGN_PARENT_RIGHT, and with no recognised word the child stays at
        // RelativeLayout's top-left.
        for (String side : sides) {
            if (side.equalsIgnoreCase("top")) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (side.equalsIgnoreCase("bottom")) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else if (side.equalsIgnoreCase("left")) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (side.equalsIgnoreCase("right")) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else if (side.equalsIgnoreCase("center")) {
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
        }
        parent.addView(child, params);
    }
}
