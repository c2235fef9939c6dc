package co.midalor.xmlscene.view.layout;

/**
 * List of all known layout elements
 * 
 */
public enum LayoutType {

    Linear("linear") {
        public @Override IViewLayoutStrategy getLayoutStrategy(String attributes) {
            return new LinearViewLayoutStrategy(attributes);
        }
    },

    Center("center") {
        public @Override IViewLayoutStrategy getLayoutStrategy(String attributes) {
            return attributes.isEmpty() ? new CenterViewLayoutStrategy() : new CenterLinearViewLayoutStrategy(attributes);
        }
    },

    Grid("grid") {
        public @Override IViewLayoutStrategy getLayoutStrategy(String attributes) {
            return new GridViewLayoutStrategy(attributes);
        }
    },

    Relative("relative") {
        public @Override IViewLayoutStrategy getLayoutStrategy(String attributes) {
            return new RelativeLayoutStrategy(attributes);
        }
    };

    /**
     * Name of the element to be used in XMLScene
     */
    public final String typeName;

    /**
     * @param typeName
     *            name of the type
     */
    private LayoutType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * @param attributes
     *            attributes to setup
     * @return instance of {@link IViewLayoutStrategy} provider concrete layout
     *         strategy for part of the view
     */
    public abstract IViewLayoutStrategy getLayoutStrategy(String attributes);

    /**
     * @param typeName
     *            name to search
     * @return concrete {@link LayoutType} or null in case if typeName was not
     *         found in the enum
     */
    public static final LayoutType findTypeByName(String typeName) {
        for (LayoutType type : values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return null;
    }
}
