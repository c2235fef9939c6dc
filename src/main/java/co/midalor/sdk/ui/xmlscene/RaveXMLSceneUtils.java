/*
 * Normalises space-separated selector strings kept in a view tag. filterCssAttributes drops
 * duplicate tokens and orders the rest: plain names first, then "."-prefixed class tokens, then
 * "#"-prefixed id tokens. addCssSelector merges a new selector into the tag under
 * XMLSceneUtils.CSS_SELECTOR_TAG_KEY through that filter.
 */
package co.midalor.sdk.ui.xmlscene;

import android.text.TextUtils;
import android.view.View;

import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RaveXMLSceneUtils {

    /**
     * Returns 1 to move l later: null sorts last and id tokens come after all others, e.g.
     * compare("#a", "b") gives 1. Two tokens of the same kind compare equal.
     */
    private static Comparator<String> cssAttributesComparator = new Comparator<String>() {

        private String classPrefix = ".";
        private String idPrefix = "#";

        @Override
        public int compare(String l, String r) {
            int result = 0;

            if (l != null || r != null) {
                if (l == null) {
                    result = 1;
                } else if (r == null) {
                    result = -1;
                } else if (l.startsWith(idPrefix) && !r.startsWith(idPrefix)) {
                    result = 1;
                } else if (!l.startsWith(idPrefix) && r.startsWith(idPrefix)) {
                    result = -1;
                } else if (!l.startsWith(idPrefix) && !r.startsWith(idPrefix)) {
                    if (l.startsWith(classPrefix) && !r.startsWith(classPrefix)) {
                        result = 1;
                    } else if (!l.startsWith(classPrefix) && r.startsWith(classPrefix)) {
                        result = -1;
                    }
                }
            }

            return result;
        }
    };

    public static String filterCssAttributes(String string) {
        if (!TextUtils.isEmpty(string)) {
            String cssAttributeSeparator = " ";

            // Splits on each single space.
            String[] splited = string.trim().split(cssAttributeSeparator);

            // The set removes duplicate tokens but loses their order.
            Set<String> set = new HashSet<String>(Arrays.asList(splited));

            List<String> list = new ArrayList<String>(set);

            // The sort is stable, so tokens of one kind keep the set's undefined order; "#main
            // .btn title .btn" becomes "title .btn #main".
            Collections.sort(list, cssAttributesComparator);

            StringBuilder builder = new StringBuilder();

            for (String cssAttribute : list) {
                builder.append(cssAttribute);
                builder.append(cssAttributeSeparator);
            }

            // Trim removes the separator added after the last token.
            string = builder.toString().trim();
        }

        // A null or empty input is returned unchanged.
        return string;
    }

    public static void addCssSelector(final View view, String selector) {
        Object tag = view.getTag(XMLSceneUtils.CSS_SELECTOR_TAG_KEY);
        
        // Only a String tag is merged; with no tag, or another type, the new selector is stored
        // unfiltered.
        if (tag != null && tag instanceof String) {
            view.setTag(XMLSceneUtils.CSS_SELECTOR_TAG_KEY, filterCssAttributes(tag + " " + selector));
        } else {
            view.setTag(XMLSceneUtils.CSS_SELECTOR_TAG_KEY, selector);
        }
        // The content description receives only the new selector, not the merged tag.
        view.setContentDescription(selector);
    }
}
