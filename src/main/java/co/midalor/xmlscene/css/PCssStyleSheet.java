/*
 * Parses a small CSS dialect into a map from selector to declarations and styles view trees with
 * it. parse strips comments, cuts the text into selector and declaration blocks, and merges
 * declarations under each trimmed selector. apply reads the selector tokens stored on a view,
 * gathers the matching rules in element, class, then id order so that later ones override earlier
 * ones, applies each declaration and then the font, and recurses into the children. A declaration
 * with a bad value is logged and skipped while the rest are still applied. There is no
 * inheritance: each view gets only the rules that match its own tokens.
 */
package co.midalor.xmlscene.css;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * A scene's style sheet: rules of simple selectors (element name, .class, #id; comma lists) and the
 * declarations color, background-color, font-size, font-family, font-weight, text-align, width, height,
 * padding, margin, visibility and display. A view takes the rules of its element name, then of its classes,
 * then of its id, the later overriding the earlier. Lengths are in dp ("12", "12px", "12dp"); width and
 * height also take "match" (or "100%") and "wrap" (or "auto").
 */
public class PCssStyleSheet {
    private static final String TAG = "PCssStyleSheet";

    /**
     * Selector text exactly as trimmed (such as "label", ".title", "#ok") mapped to property and
     * value, in file order. A compound selector such as "label .title" is stored but never equals
     * a single view token, so it never applies.
     */
    private final Map<String, Map<String, String>> rules = new LinkedHashMap<String, Map<String, String>>();

    public static PCssStyleSheet parse(InputStream in) throws IOException {
        String text = IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll("(?s)/\\*.*?\\*/", "");
        PCssStyleSheet sheet = new PCssStyleSheet();
        // Each piece is a selector list, then '{', then declarations; a piece without '{', such as
        // trailing whitespace, is skipped.
        for (String block : text.split("}")) {
            int open = block.indexOf('{');
            if (open < 0) {
                continue;
            }
            Map<String, String> declarations = new LinkedHashMap<String, String>();
            // Names are lowercased, but values keep their case and lose their quotes, so
            // font-family:'Roboto' gives Roboto, and "Center" will not match "center" below.
            for (String declaration : block.substring(open + 1).split(";")) {
                int colon = declaration.indexOf(':');
                // colon > 0 skips empty pieces and declarations with no name.
                if (colon > 0) {
                    declarations.put(declaration.substring(0, colon).trim().toLowerCase(),
                            declaration.substring(colon + 1).trim().replace("\"", "").replace("'", ""));
                }
            }
            // Each selector in a comma list gets its own copy of the declarations, so merging into
            // one later does not change the others; "h{color:red} h{color:blue}" leaves blue.
            for (String selector : block.substring(0, open).split(",")) {
                Map<String, String> rule = sheet.rules.get(selector.trim());
                if (rule == null) {
                    sheet.rules.put(selector.trim(), new LinkedHashMap<String, String>(declarations));
                } else {
                    rule.putAll(declarations);
                }
            }
        }
        return sheet;
    }

    /**
     * Styles the view and its descendants.
     */
    public void apply(View view, IAssetsContext assetsContext) {
        Object selectors = view.getTag(XMLSceneUtils.CSS_SELECTOR_TAG_KEY);
        if (selectors != null) {
            Map<String, String> style = new LinkedHashMap<String, String>();
            // The tag holds tokens separated by spaces, such as "#ok" from the id attribute or
            // ".title" from the class attribute; a token without a '.' or '#' prefix counts as an
            // element name.
            String[] tokens = selectors.toString().trim().split("\\s+");
            // Three passes, one per kind, with putAll overriding earlier values: a #ok color beats
            // a .title color, which beats a label color, whatever order the tokens are stored in.
            for (String prefix : new String[] { "", ".", "#" }) {
                for (String token : tokens) {
                    boolean matches = prefix.isEmpty() ? !token.startsWith(".") && !token.startsWith("#")
                            : token.startsWith(prefix);
                    if (matches && rules.containsKey(token)) {
                        style.putAll(rules.get(token));
                    }
                }
            }
            for (Map.Entry<String, String> declaration : style.entrySet()) {
                try {
                    // Color.parseColor and number throw IllegalArgumentException for bad values;
                    // only that one declaration is dropped.
                    applyDeclaration(view, declaration.getKey(), declaration.getValue());
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Bad value " + declaration + " for " + selectors);
                }
            }
            // The font comes last and in one step because family and weight together make a single
            // Typeface.
            applyFont(view, style, assetsContext);
        }
        // Children are visited even when this view has no selectors.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i), assetsContext);
            }
        }
    }

    private static void applyDeclaration(View view, String name, String value) {
        TextView text = view instanceof TextView ? (TextView) view : null;
        // color and font-size act only on TextViews, which include buttons and text fields; on
        // other views they are ignored.
        if (name.equals("color") && text != null) {
            text.setTextColor(Color.parseColor(value));
        } else if (name.equals("background-color")) {
            view.setBackgroundColor(Color.parseColor(value));
        } else if (name.equals("font-size") && text != null) {
            // The number is taken as sp whatever its unit, so "14px" becomes 14sp.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, number(value));
        } else if (name.equals("text-align")) {
            // "center" centres on both axes; "right", or any other value as left, is combined with
            // vertical centring, so "justify" gives LEFT|CENTER_VERTICAL.
            int gravity = value.equals("center") ? Gravity.CENTER
                    : (value.equals("right") ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
            if (text != null) {
                text.setGravity(gravity);
            } else if (view instanceof LinearLayout) {
                ((LinearLayout) view).setGravity(gravity);
            }
        } else if (name.equals("width") || name.equals("height")) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A view whose layout params have not been set yet is skipped silently.
            if (params != null) {
                int size = value.equals("match") || value.equals("100%") ? ViewGroup.LayoutParams.MATCH_PARENT
                        : value.equals("wrap") || value.equals("auto") ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(view, value);
                if (name.equals("width")) {
                    params.width = size;
                } else {
                    params.height = size;
                }
                view.setLayoutParams(params);
            }
        } else if (name.equals("padding")) {
            int[] box = box(view, value);
            // box returns top, right, bottom, left, but setPadding takes left, top, right, bottom,
            // hence the reordering.
            view.setPadding(box[3], box[0], box[1], box[2]);
        } else if (name.equals("margin") && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            int[] box = box(view, value);
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(box[3], box[0], box[1], box[2]);
        } else if (name.equals("visibility")) {
            // Any value other than "hidden" or "gone" makes the view visible.
            view.setVisibility(value.equals("hidden") ? View.INVISIBLE : value.equals("gone") ? View.GONE : View.VISIBLE);
        } else if (name.equals("display") && value.equals("none")) {
            // Only "none" acts; other display values leave the visibility as it is.
            view.setVisibility(View.GONE);
        }
    }

    private static void applyFont(View view, Map<String, String> style, IAssetsContext assetsContext) {
        if (!(view instanceof TextView) || (!style.containsKey("font-family") && !style.containsKey("font-weight"))) {
            return;
        }
        TextView text = (TextView) view;
        // Only the exact word "bold" counts, so "700" gives normal weight.
        int fontStyle = "bold".equals(style.get("font-weight")) ? Typeface.BOLD : Typeface.NORMAL;
        String family = style.get("font-family");
        // With a family, the assets context supplies the font in that style; with a weight alone,
        // the view's current typeface is re-created in that style.
        Typeface typeface = family != null && assetsContext != null ? assetsContext.getFont(view.getContext(), family, fontStyle)
                : Typeface.create(text.getTypeface(), fontStyle);
        text.setTypeface(typeface);
    }

    /** CSS box lengths (1 to 4 values) as top, right, bottom, left pixels. */
    private static int[] box(View view, String value) {
        String[] parts = value.trim().split("\\s+");
        // CSS shorthand: "4" gives 4,4,4,4; "4 8" gives 4,8,4,8; "4 8 2" gives 4,8,2,8, with left
        // copying right.
        int top = dp(view, parts[0]);
        int right = parts.length > 1 ? dp(view, parts[1]) : top;
        int bottom = parts.length > 2 ? dp(view, parts[2]) : top;
        int left = parts.length > 3 ? dp(view, parts[3]) : right;
        return new int[] { top, right, bottom, left };
    }

    private static float number(String value) {
        try {
            // Only a trailing px, dp or sp is removed; "12dp" gives 12, while "12em" fails and
            // becomes an IllegalArgumentException.
            return Float.parseFloat(value.replaceAll("(px|dp|sp)$", ""));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(value, e);
        }
    }

    private static int dp(View view, String value) {
        // Every length, even one written with px, is scaled by density and rounded: "12" at
        // density 2.0 gives 24 px, and "3" at 1.5 gives 4.5, which rounds to 5.
        return Math.round(number(value) * view.getResources().getDisplayMetrics().density);
    }
}
