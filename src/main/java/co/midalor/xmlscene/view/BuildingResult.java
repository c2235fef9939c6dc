package co.midalor.xmlscene.view;

import android.view.View;

/**
 * What a concrete builder made for one element: the view and the builder that made it.
 */
public class BuildingResult {

    public final View view;
    public final IXMLSceneConcreteViewBuilder viewBuilder;

    public BuildingResult(View view, IXMLSceneConcreteViewBuilder viewBuilder) {
        this.view = view;
        this.viewBuilder = viewBuilder;
    }
}
