package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;
import co.midalor.xmlscene.view.layout.LayoutType;

/**
 * The plain attributes of an XML scene element: "id", "class", "text", "hint", "onTap" and "layout".
 */
public final class PAttributes {

    private PAttributes() {
    }

    /** Common part: keeps the value and the element's assets context. */
    public abstract static class Base implements IXMLSceneAttribute {
        protected String value;
        protected IAssetsContext assetsContext;

        @Override
        public void setupValue(String value) {
            this.value = value;
        }

        @Override
        public void apply(Context context, XMLSceneViewBuilder pegasusViewBuilder) {
            assetsContext = pegasusViewBuilder.getAssetsContext();
        }

        @Override
        public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentViewBuilder,
                IXMLSceneConcreteViewBuilder viewBuilder) {
        }

        /** The value as a string key of the assets context; the value itself when it is no key. */
        protected CharSequence localized(Context context) {
            CharSequence text = assetsContext == null ? null : assetsContext.getString(context, value);
            return text == null ? value : text;
        }
    }

    /** The element's XML id, by which scenes find its view; also its CSS selector #id. */
    public static class Id extends Base {
        @Override
        public void apply(BuildingResult buildingResult) {
            buildingResult.view.setTag(XMLSceneUtils.XML_ID_TAG_KEY, value);
            XMLSceneUtils.addCssSelector(buildingResult.view, "#" + value);
        }
    }

    /** The element's CSS classes (space separated), each a selector .class. */
    public static class CssClass extends Base {
        @Override
        public void apply(BuildingResult buildingResult) {
            for (String cssClass : value.trim().split("\\s+")) {
                XMLSceneUtils.addCssSelector(buildingResult.view, "." + cssClass);
            }
        }
    }

    /** The text of a label, button or field: a string key of the assets context, or plain text. */
    public static class Text extends Base {
        @Override
        public void apply(BuildingResult buildingResult) {
            if (buildingResult.view instanceof TextView) {
                ((TextView) buildingResult.view).setText(localized(buildingResult.view.getContext()));
            }
        }
    }

    /** The hint of a text field, localised like a text. */
    public static class Hint extends Base {
        @Override
        public void apply(BuildingResult buildingResult) {
            if (buildingResult.view instanceof TextView) {
                ((TextView) buildingResult.view).setHint(localized(buildingResult.view.getContext()));
            }
        }
    }

    /** The name of the tap event the element raises; the scene binds its listener to the name. */
    public static class Tap extends Base {
        @Override
        public void apply(BuildingResult buildingResult) {
            buildingResult.view.setTag(XMLSceneUtils.TAP_EVENT_TAG_KEY, value);
            buildingResult.view.setClickable(true);
        }
    }

    /** The layout of a container: a {@link LayoutType} name and its attributes, as "linear horizontal". */
    public static class Layout extends Base {
        @Override
        public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentViewBuilder,
                IXMLSceneConcreteViewBuilder viewBuilder) {
            String[] parts = value.trim().split("\\s+", 2);
            LayoutType type = LayoutType.findTypeByName(parts[0]);
            if (type == null) {
                Log.w("PAttributes", "Unknown layout " + value);
            } else if (viewBuilder instanceof AbsPWidgetBuilder) {
                ((AbsPWidgetBuilder) viewBuilder).setLayoutStrategy(type.getLayoutStrategy(parts.length > 1 ? parts[1] : ""));
            }
        }

        @Override
        public void apply(BuildingResult buildingResult) {
        }
    }
}
