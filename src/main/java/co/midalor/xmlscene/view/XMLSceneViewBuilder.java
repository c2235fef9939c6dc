package co.midalor.xmlscene.view;

import android.content.Context;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of one element of an XML scene: its name, attributes and child elements, and the assets
 * context it was read with. {@link #buildView(Context, IXMLSceneConcreteViewBuilder)} makes its views.
 */
public class XMLSceneViewBuilder {

    private final String viewName;
    private final IAssetsContext assetsContext;
    private final List<IXMLSceneAttribute> attributes = new ArrayList<IXMLSceneAttribute>();
    private final List<XMLSceneViewBuilder> childViewBuilders = new ArrayList<XMLSceneViewBuilder>();

    public XMLSceneViewBuilder(String viewName, IAssetsContext assetsContext) {
        this.viewName = viewName;
        this.assetsContext = assetsContext;
    }

    public String getViewName() {
        return viewName;
    }

    public IAssetsContext getAssetsContext() {
        return assetsContext;
    }

    /**
     * @return the attributes, Urgent ones first
     */
    public List<IXMLSceneAttribute> getAttributes() {
        List<IXMLSceneAttribute> ordered = new ArrayList<IXMLSceneAttribute>();
        for (IXMLSceneAttribute attribute : attributes) {
            if (priorityOf(attribute) == AttributePriority.Urgent) {
                ordered.add(attribute);
            }
        }
        for (IXMLSceneAttribute attribute : attributes) {
            if (priorityOf(attribute) != AttributePriority.Urgent) {
                ordered.add(attribute);
            }
        }
        return ordered;
    }

    /**
     * Adds an attribute; it takes the place of an attribute of the same class.
     */
    public void addAttribute(IXMLSceneAttribute attribute) {
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).getClass() == attribute.getClass()) {
                attributes.set(i, attribute);
                return;
            }
        }
        attributes.add(attribute);
    }

    public List<XMLSceneViewBuilder> getChildViewBuilders() {
        return new ArrayList<XMLSceneViewBuilder>(childViewBuilders);
    }

    public void addChildViewBuilder(XMLSceneViewBuilder childViewBuilder) {
        childViewBuilders.add(childViewBuilder);
    }

    /**
     * Makes the view of this element and of its children, with the concrete builder registered for its name.
     *
     * @param parentViewBuilder
     *            the parent element's concrete builder, null for a root
     */
    public BuildingResult buildView(Context context, IXMLSceneConcreteViewBuilder parentViewBuilder) {
        IXMLSceneConcreteViewBuilder viewBuilder = LayoutFactory.createConcreteViewBuilder(viewName);
        List<IXMLSceneAttribute> ordered = getAttributes();
        for (IXMLSceneAttribute attribute : ordered) {
            attribute.onPreBuildView(context, parentViewBuilder, viewBuilder);
        }
        BuildingResult result = viewBuilder.buildView(context);
        XMLSceneUtils.addCssSelector(result.view, viewName);
        for (IXMLSceneAttribute attribute : ordered) {
            attribute.apply(result);
        }
        for (XMLSceneViewBuilder child : childViewBuilders) {
            viewBuilder.addChildView(result, child.buildView(context, viewBuilder));
        }
        return result;
    }

    private static AttributePriority priorityOf(IXMLSceneAttribute attribute) {
        return attribute instanceof IXMLScenePrioritizedAttribute
                ? ((IXMLScenePrioritizedAttribute) attribute).getPriority() : AttributePriority.Normal;
    }
}
