package co.midalor.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * One attribute of an XML scene element. It is created per element from its XML name (see
 * {@link co.midalor.xmlscene.LayoutFactory}), given its text with {@link #setupValue(String)}, applied to the
 * element's description while the file is read, offered the concrete builder before the view is made, and
 * finally applied to the built view.
 */
public interface IXMLSceneAttribute {

    void setupValue(String value);

    /** Applies the attribute to the view that was built for its element. */
    void apply(BuildingResult buildingResult);

    /** Applies the attribute to its element's description, while the scene file is read. */
    void apply(Context context, XMLSceneViewBuilder pegasusViewBuilder);

    /**
     * Called before the concrete builder makes its view.
     *
     * @param parentViewBuilder
     *            the parent's concrete builder, null for a root
     * @param viewBuilder
     *            the element's concrete builder
     */
    void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentViewBuilder,
            IXMLSceneConcreteViewBuilder viewBuilder);
}
