package co.midalor.xmlscene.view;

import android.content.Context;

/**
 * Makes the Android view of one kind of XML scene element. A class is registered for an element name with
 * {@link co.midalor.xmlscene.LayoutFactory#registerViewBuilder(Class)}, which reads its static
 * PEGASUS_XML_TAG_NAME; each element gets its own instance.
 */
public interface IXMLSceneConcreteViewBuilder {

    BuildingResult buildView(Context context);

    /** Places a child element's view in the view this builder made. */
    void addChildView(BuildingResult parent, BuildingResult child);
}
