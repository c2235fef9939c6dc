/*
 * Builders for the plain XML scene elements, one nested class per element name, each exposing the
 * static PEGASUS_XML_TAG_NAME that registration reads. Container gets its view group and child
 * placement from its layout strategy. The other four each make a single leaf view and inherit the
 * base class's tagging of that view with its builder.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The plain elements of an XML scene: "view" (a container), "label", "button", "text-field" and "image".
 */
public final class PViewBuilders {

    /**
     * Only a holder for the nested builders, so it is never instantiated.
     */
    private PViewBuilders() {
    }

    /**
     * Has no view code of its own: the view group comes from the layout strategy set before
     * building, which is a vertical LinearLayout by default.
     */
    public static class Container extends AbsPWidgetBuilder {
        public static final String PEGASUS_XML_TAG_NAME = "view";
    }

    public static class Label extends AbsPConcreteViewBuilder<TextView> {
        public static final String PEGASUS_XML_TAG_NAME = "label";

        @Override
        protected TextView createNewView(Context context) {
            return new TextView(context);
        }
    }

    public static class Button extends AbsPConcreteViewBuilder<android.widget.Button> {
        public static final String PEGASUS_XML_TAG_NAME = "button";

        @Override
        protected android.widget.Button createNewView(Context context) {
            return new android.widget.Button(context);
        }
    }

    public static class TextField extends AbsPConcreteViewBuilder<EditText> {
        public static final String PEGASUS_XML_TAG_NAME = "text-field";

        @Override
        protected EditText createNewView(Context context) {
            // Kept to one line of plain text input.
            EditText field = new EditText(context);
            field.setSingleLine(true);
            field.setInputType(InputType.TYPE_CLASS_TEXT);
            return field;
        }
    }

    public static class Image extends AbsPConcreteViewBuilder<ImageView> {
        public static final String PEGASUS_XML_TAG_NAME = "image";

        @Override
        protected ImageView createNewView(Context context) {
            ImageView image = new ImageView(context);
            // Center crop fills the view while keeping the image's aspect ratio, and cuts off
            // whatever overflows.
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return image;
        }
    }
}
