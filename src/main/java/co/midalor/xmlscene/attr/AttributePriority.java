package co.midalor.xmlscene.attr;

/**
 * Order in which the attributes of one element are applied: Urgent ones first.
 */
public enum AttributePriority {
    Urgent, Normal
}
