/*
 * Turns XML scene files into XMLSceneViewBuilder trees and then into views. Two static maps,
 * filled by the static initializer and the public register methods and guarded by the class lock,
 * link element names to concrete builder classes and attribute names to attribute classes.
 * createViewBuilder takes a description the assets context already has, or else pull-parses the
 * file. Each start tag becomes a builder that gets its known attributes, each created by
 * reflection, set up and applied, and is attached under the element still open above it. buildView
 * builds the root's view and adds it to a parent so that it fills that parent.
 */
package co.midalor.xmlscene;

import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PAttributes;
import co.midalor.xmlscene.attr.impl.PXmlFileAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PViewBuilders;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads XML scene files into {@link XMLSceneViewBuilder} trees and builds their views. It holds the registry
 * of element names (each concrete builder class's static PEGASUS_XML_TAG_NAME) and of attribute names.
 */
public class LayoutFactory {
    private static final String TAG = "LayoutFactory";

    /**
     * Maps an element name to a builder class; registering a second class under the same name
     * replaces the first, since put overwrites.
     */
    private static final Map<String, Class<? extends IXMLSceneConcreteViewBuilder>> sViewBuilders = new HashMap<String, Class<? extends IXMLSceneConcreteViewBuilder>>();
    /**
     * Maps an attribute name to its class, matched case-sensitively exactly as written in the XML.
     */
    private static final Map<String, Class<? extends IXMLSceneAttribute>> sAttributes = new HashMap<String, Class<? extends IXMLSceneAttribute>>();

    static {
        // Runs once when the class loads, so these elements and attributes are known before any
        // file is read; any other builder has to be registered before createConcreteViewBuilder is
        // asked for its name.
        registerViewBuilder(PViewBuilders.Container.class);
        registerViewBuilder(PViewBuilders.Label.class);
        registerViewBuilder(PViewBuilders.Button.class);
        registerViewBuilder(PViewBuilders.TextField.class);
        registerViewBuilder(PViewBuilders.Image.class);
        registerAttribute("id", PAttributes.Id.class);
        registerAttribute("class", PAttributes.CssClass.class);
        registerAttribute("text", PAttributes.Text.class);
        registerAttribute("hint", PAttributes.Hint.class);
        registerAttribute("onTap", PAttributes.Tap.class);
        registerAttribute("layout", PAttributes.Layout.class);
        registerAttribute("xml", PXmlFileAttribute.class);
    }

    /**
     * Registers a concrete builder class under the element name held by its static PEGASUS_XML_TAG_NAME.
     */
    public static synchronized void registerViewBuilder(Class<? extends IXMLSceneConcreteViewBuilder> type) {
        try {
            // getField sees only public fields, inherited ones included, and get(null) reads the
            // field as a static one. For example, FacebookLoginWidgetBuilder is registered under
            // "facebook-login-widget".
            sViewBuilders.put((String) type.getField("PEGASUS_XML_TAG_NAME").get(null), type);
        } catch (ReflectiveOperationException e) {
            // NoSuchFieldException and IllegalAccessException are both
            // ReflectiveOperationExceptions, so a class without the field fails right at
            // registration.
            throw new IllegalArgumentException(type.getName() + " has no public static PEGASUS_XML_TAG_NAME", e);
        }
    }

    public static synchronized void registerAttribute(String name, Class<? extends IXMLSceneAttribute> type) {
        sAttributes.put(name, type);
    }

    /**
     * @return a new builder of the class registered for the element name
     */
    public static synchronized IXMLSceneConcreteViewBuilder createConcreteViewBuilder(String viewName) {
        Class<? extends IXMLSceneConcreteViewBuilder> type = sViewBuilders.get(viewName);
        if (type == null) {
            // An unknown element is an error, while an unknown attribute is only logged and
            // skipped by parse.
            throw new IllegalArgumentException("Unknown XML scene element <" + viewName + ">");
        }
        try {
            // Needs a public no-argument constructor; every call makes a new instance, so each
            // element gets its own builder with its own state.
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the builder of <" + viewName + ">", e);
        }
    }

    private static synchronized IXMLSceneAttribute createAttribute(String name) {
        Class<? extends IXMLSceneAttribute> type = sAttributes.get(name);
        if (type == null) {
            // null tells parse to warn and skip the attribute.
            return null;
        }
        try {
            // An exception thrown inside the constructor arrives as InvocationTargetException,
            // which is also caught and wrapped here.
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the attribute " + name, e);
        }
    }

    /**
     * Reads an XML scene file (or takes the description the assets context already has for it).
     *
     * @throws IllegalArgumentException
     *             when the file can't be found or read
     */
    public XMLSceneViewBuilder createViewBuilder(Context context, String fileName, IAssetsContext assetsContext) {
        // A description supplied by the assets context wins, and the file is then never opened.
        XMLSceneViewBuilder result = assetsContext.getXmlScene(context, fileName);
        if (result != null) {
            return result;
        }
        InputStream in = assetsContext.getFile(context, fileName);
        if (in == null) {
            throw new IllegalArgumentException("XML scene file not found: " + fileName);
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            return parse(context, parser, assetsContext);
        } catch (Exception e) {
            // XmlPullParserException, IOException and runtime errors from attribute setup all
            // surface as IllegalArgumentException carrying the file name.
            throw new IllegalArgumentException("Cannot read XML scene file " + fileName, e);
        } finally {
            try {
                // The stream is closed on success and on failure alike; a failed close is only
                // logged, so it neither replaces the result nor hides the original error.
                in.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing " + fileName, e);
            }
        }
    }

    /**
     * Reads an XML scene file and adds its views to the parent.
     */
    public BuildingResult buildView(Context context, String fileName, IAssetsContext assetsContext, ViewGroup parent) {
        BuildingResult result = createViewBuilder(context, fileName, assetsContext).buildView(context, null);
        // The scene's root fills its parent in both directions.
        parent.addView(result.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return result;
    }

    /**
     * Keeps a stack of open elements. For <a><b/><c/></a>: a becomes the root and is pushed, b is
     * added under a and pushed then popped, c the same, and the end of a pops it. Returns null
     * when the file has no start tag.
     */
    private XMLSceneViewBuilder parse(Context context, XmlPullParser parser, IAssetsContext assetsContext)
            throws Exception {
        XMLSceneViewBuilder root = null;
        Deque<XMLSceneViewBuilder> open = new ArrayDeque<XMLSceneViewBuilder>();
        // Starts from the current event (START_DOCUMENT for a fresh parser); text and other events
        // are ignored.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                XMLSceneViewBuilder builder = new XMLSceneViewBuilder(parser.getName(), assetsContext);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    IXMLSceneAttribute attribute = createAttribute(parser.getAttributeName(i));
                    if (attribute == null) {
                        Log.w(TAG, "Unknown attribute " + parser.getAttributeName(i) + " of <" + parser.getName() + ">");
                        continue;
                    }
                    // The value is set before the attribute is added and applied, so apply already
                    // sees it.
                    attribute.setupValue(parser.getAttributeValue(i));
                    builder.addAttribute(attribute);
                }
                // Description-time apply runs only after the element's whole attribute list is set
                // up.
                for (IXMLSceneAttribute attribute : builder.getAttributes()) {
                    attribute.apply(context, builder);
                }
                if (open.isEmpty()) {
                    root = builder;
                } else {
                    // The top of the stack is the innermost open element, that is, the parent.
                    open.peek().addChildViewBuilder(builder);
                }
                // An empty element such as <b/> also yields an END_TAG, so pushes and pops stay
                // balanced.
                open.push(builder);
            } else if (event == XmlPullParser.END_TAG) {
                open.pop();
            }
        }
        return root;
    }
}
