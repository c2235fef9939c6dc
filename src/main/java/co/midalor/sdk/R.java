package co.midalor.sdk;

/**
 * Resource ids referenced directly by the SDK.
 */
public final class R
{
    /**
     * Style ids
     */
    public static final class style
    {
        public static final int AppBaseTheme = 0x7f0f0006;
        public static final int AppTheme = 0x7f0f0007;
        public static final int GGTheme = 0x7f0f00b2;
    }

    /**
     * String ids
     */
    public static final class string
    {
        public static final int app_name = 0x7f0e0023;
        public static final int downloading_new_skin_for_application = 0x7f0e007c;
        public static final int error_no_network_dialog_message = 0x7f0e0081;
    }

    /**
     * View ids
     */
    public static final class id
    {
        public static final int css_attribute;
        public static final int scene_fragment_content;

        static {
            css_attribute = 0x7f090071;
            scene_fragment_content = 0x7f0900fe;
        }
    }

    /**
     * Drawable ids
     */
    public static final class drawable
    {
        public static final int ic_launcher = 0x7f0800b6;
    }
}
