/*
 * Grid strategy: the attribute text, parsed once in the constructor, fixes the column count of a
 * GridLayout, which fills children left to right and starts a new row after every columnCount
 * children.
 */
package co.midalor.xmlscene.view.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * Children row by row in as many columns as the attributes say (2 when they don't).
 */
public class GridViewLayoutStrategy implements IViewLayoutStrategy {

    private final int columnCount;

    public GridViewLayoutStrategy(String attributes) {
        int columns = 2;
        // For example, " 3 " trims to 3, while text that is not a whole number, such as "" or
        // "three", leaves the default of 2.
        try {
            columns = Integer.parseInt(attributes.trim());
        } catch (NumberFormatException e) {
        }
        columnCount = columns;
    }

    @Override
    public ViewGroup createViewGroup(Context context) {
        GridLayout layout = new GridLayout(context);
        layout.setColumnCount(columnCount);
        return layout;
    }

    @Override
    public void addChild(ViewGroup parent, View child) {
        // Default params carry no row or column, so GridLayout puts each child in the next free
        // cell.
        parent.addView(child, new GridLayout.LayoutParams());
    }
}
