package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * Builder of one view class: subclasses only make the view. The view keeps its builder (see
 * {@link XMLSceneUtils#getViewBuilder(View)}) so that a scene can find the builder of an element by its id.
 *
 * @param <V>
 *            the view class
 */
public abstract class AbsPConcreteViewBuilder<V extends View> implements IXMLSceneConcreteViewBuilder {

    protected abstract V createNewView(Context context);

    @Override
    public BuildingResult buildView(Context context) {
        V view = createNewView(context);
        view.setTag(XMLSceneUtils.VIEW_BUILDER_TAG_KEY, this);
        return new BuildingResult(view);
    }

    @Override
    public void addChildView(BuildingResult parent, BuildingResult child) {
        if (parent.view instanceof ViewGroup) {
            ((ViewGroup) parent.view).addView(child.view);
        }
    }
}
