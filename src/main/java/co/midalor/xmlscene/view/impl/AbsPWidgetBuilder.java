package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.ViewGroup;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.layout.IViewLayoutStrategy;
import co.midalor.xmlscene.view.layout.LinearViewLayoutStrategy;

/**
 * Builder of a container element: its view group and the placing of its children come from its layout
 * strategy (the element's "layout" attribute; a vertical linear layout when it has none). Widgets are
 * containers with behaviour of their own; they keep what they built.
 */
public abstract class AbsPWidgetBuilder extends AbsPConcreteViewBuilder<ViewGroup> {

    private IViewLayoutStrategy layoutStrategy = new LinearViewLayoutStrategy("vertical");
    private BuildingResult buildingResult;

    public void setLayoutStrategy(IViewLayoutStrategy layoutStrategy) {
        this.layoutStrategy = layoutStrategy;
    }

    @Override
    protected ViewGroup createNewView(Context context) {
        return layoutStrategy.createViewGroup(context);
    }

    @Override
    public BuildingResult buildView(Context context) {
        buildingResult = super.buildView(context);
        return buildingResult;
    }

    @Override
    public void addChildView(BuildingResult parent, BuildingResult child) {
        layoutStrategy.addChild((ViewGroup) parent.view, child.view);
    }

    /**
     * @return what this widget built, null before it is built
     */
    public BuildingResult getBuildingResultResult() {
        return buildingResult;
    }
}
