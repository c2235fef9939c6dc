/*
 * Lets scene markup create a toggle switch: the builder is tied to the "switch" tag, and
 * createNewView returns a new SwitchCompat on every call.
 */
package co.midalor.bigfishscenepack.widget;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;

import co.midalor.xmlscene.view.impl.AbsPConcreteViewBuilder;

public class SwitchWidgetBuilder extends AbsPConcreteViewBuilder<SwitchCompat> {
    public static final String PEGASUS_XML_TAG_NAME = "switch";

    @Override
    protected SwitchCompat createNewView(Context context) {
        return new SwitchCompat(context);
    }

}
