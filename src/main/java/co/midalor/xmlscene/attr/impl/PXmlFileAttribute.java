package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Attribute which loads a view builder tree from the XML file named by its
 * value. If the loaded root has the same view name as the builder holding this
 * attribute, their attributes are merged and the loaded children are added to
 * it; otherwise the loaded root is added as a child.
 * 
 * The file is loaded using {@link IAssetsContext}.
 * 
 */
public final class PXmlFileAttribute implements IXMLScenePrioritizedAttribute {

    private IAssetsContext assetsContext;
    private String         fileName;

    @Override
    public void setupValue(String value) {
        fileName = value;
    }

    @Override
    public void apply(BuildingResult buildingResult) {}

    @Override
    public void apply(Context context, XMLSceneViewBuilder pegasusViewBuilder) {
        assetsContext = pegasusViewBuilder.getAssetsContext();
        if (assetsContext != null && fileName != null) {
            LayoutFactory layoutFactory = new LayoutFactory();

            XMLSceneViewBuilder loadedBuilder = layoutFactory.createViewBuilder(context, fileName, assetsContext);
            if (pegasusViewBuilder.getViewName().equals(loadedBuilder.getViewName())) {
                processTheSameBuilder(context, pegasusViewBuilder, loadedBuilder);
            } else {
                processNewBuilder(pegasusViewBuilder, loadedBuilder);
            }

        }
    }

    /**
     * user event to change any builder before actually it will init view Note: we
     * are here to be able to init any component and than using it during build
     * view
     * 
     * @param parentViewBuilder
     *            optional parent builder
     * @param viewBuilder
     *            concrete view builder
     */
    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentViewBuilder,
            IXMLSceneConcreteViewBuilder viewBuilder) {

    }

    /**
     * @param pegasusViewBuilder
     *            builder which contain this attribute
     * @param loadedBuilder
     *            builder which was loaded
     */
    private void processTheSameBuilder(Context context, XMLSceneViewBuilder pegasusViewBuilder,
            XMLSceneViewBuilder loadedBuilder) {
        List<IXMLSceneAttribute> attributes = pegasusViewBuilder.getAttributes();
        List<IXMLSceneAttribute> loadedAttributes = loadedBuilder.getAttributes();
        HashMap<Class<?>, IXMLSceneAttribute> outAttributesMap = new HashMap<Class<?>, IXMLSceneAttribute>();
        addAllAttributesToMap(loadedAttributes, outAttributesMap);
        addAllAttributesToMap(attributes, outAttributesMap);
        Collection<IXMLSceneAttribute> outAttributes = outAttributesMap.values();
        for (IXMLSceneAttribute attribute : outAttributes) {
            pegasusViewBuilder.addAttribute(attribute);
            if (attribute != this) {
                attribute.apply(context, pegasusViewBuilder);
            }
        }

        for (XMLSceneViewBuilder childBuilder : loadedBuilder.getChildViewBuilders()) {
            pegasusViewBuilder.addChildViewBuilder(childBuilder);
        }
    }

    /**
     * @param from
     *            source of attributes
     * @param to
     *            map to store the result
     */
    private void addAllAttributesToMap(List<IXMLSceneAttribute> from, HashMap to) {
        for (IXMLSceneAttribute attribute : from) {
            to.put(attribute.getClass(), attribute);
        }
    }

    /**
     * @param pegasusViewBuilder
     *            builder which contain this attribute
     * @param loadedBuilder
     *            builder which was loaded
     */
    private void processNewBuilder(XMLSceneViewBuilder pegasusViewBuilder, XMLSceneViewBuilder loadedBuilder) {
        ArrayList<XMLSceneViewBuilder> childViewBuilders = new ArrayList<>(1);
        childViewBuilders.add(loadedBuilder);
        for (XMLSceneViewBuilder childBuilder : childViewBuilders) {
            pegasusViewBuilder.addChildViewBuilder(childBuilder);
        }
    }

    @Override
    public AttributePriority getPriority() {
        return AttributePriority.Urgent;
    }
}
