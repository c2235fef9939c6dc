package co.midalor.xmlscene.attr;

/**
 * An attribute that is applied before or after the others of its element; the others count as
 * {@link AttributePriority#Normal}.
 */
public interface IXMLScenePrioritizedAttribute extends IXMLSceneAttribute {

    AttributePriority getPriority();
}
