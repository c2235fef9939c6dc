package co.midalor.xmlscene.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * What the engine keeps on the views it builds (view tags), and finding views by their XML id.
 */
public final class XMLSceneUtils {

    /** The element's CSS selectors ("label .title #sign-in"), the key co.midalor.sdk.ui.xmlscene.RaveXMLSceneUtils writes too. */
    public static final int CSS_SELECTOR_TAG_KEY = 2143637929;
    /** The element's XML id. */
    public static final int XML_ID_TAG_KEY = CSS_SELECTOR_TAG_KEY + 1;
    /** The name of the tap event the element raises. */
    public static final int TAP_EVENT_TAG_KEY = CSS_SELECTOR_TAG_KEY + 2;
    /** The concrete builder that made the view. */
    public static final int VIEW_BUILDER_TAG_KEY = CSS_SELECTOR_TAG_KEY + 3;

    private XMLSceneUtils() {
    }

    public static String getXMLId(View view) {
        return (String) view.getTag(XML_ID_TAG_KEY);
    }

    public static Object getViewBuilder(View view) {
        return view.getTag(VIEW_BUILDER_TAG_KEY);
    }

    public static void addCssSelector(View view, String selector) {
        Object selectors = view.getTag(CSS_SELECTOR_TAG_KEY);
        view.setTag(CSS_SELECTOR_TAG_KEY, selectors == null ? selector : selectors + " " + selector);
    }

    /**
     * @return the view itself or its first descendant with the XML id, or null
     */
    public static View findXMLViewById(View view, String xmlId) {
        if (view == null || xmlId == null) {
            return null;
        }
        if (xmlId.equals(getXMLId(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findXMLViewById(group.getChildAt(i), xmlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Puts each view of the tree that has an XML id under that id (the first one when ids repeat).
     */
    public static void collectXMLIds(View view, Map<String, View> out) {
        String xmlId = getXMLId(view);
        if (xmlId != null && !out.containsKey(xmlId)) {
            out.put(xmlId, view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectXMLIds(group.getChildAt(i), out);
            }
        }
    }
}
