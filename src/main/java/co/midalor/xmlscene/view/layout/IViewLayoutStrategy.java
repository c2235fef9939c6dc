package co.midalor.xmlscene.view.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * How a container element lays out its children: the view group it is made of, and the place each child gets
 * in it. Made by {@link LayoutType} from the element's "layout" attribute ("linear horizontal", "center",
 * "grid 2" ...).
 */
public interface IViewLayoutStrategy {

    ViewGroup createViewGroup(Context context);

    void addChild(ViewGroup parent, View child);
}
