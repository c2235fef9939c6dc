/*
 * Builds view trees from XML scene files held in an in-memory map, and checks ids, texts, layouts,
 * tap handlers, included files and style precedence. The assets context hands file and string
 * lookups to an external context: files come from the map as UTF-8 streams, and only "Greeting"
 * has a string. build gives each scene a fresh FrameLayout parent and returns the built root view.
 */
package co.midalor.xmlscene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import co.midalor.xmlscene.css.PCssStyleSheet;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.DefaultAssetsContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LayoutFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Scene texts keyed by path; each test fills it before calling build.
     */
    private final Map<String, String> files = new HashMap<String, String>();
    private final DefaultAssetsContext assets = new DefaultAssetsContext();

    {
        // JUnit makes a new instance for each test, so every test gets its own map and its own
        // assets context.
        assets.setExternalAssetsContext(new DefaultAssetsContext() {
            @Override
            public InputStream getFile(Context context, String path) {
                String text = files.get(path);
                // A path not in the map yields a null stream.
                return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public CharSequence getString(Context context, CharSequence key) {
                // Only "Greeting" resolves, to "Hello", and every other key gives null; the tests
                // expect texts such as "E-mail" and "Go" to show as written.
                return key.toString().equals("Greeting") ? "Hello" : null;
            }
        });
    }

    private View build(String fileName) {
        FrameLayout parent = new FrameLayout(context);
        return new LayoutFactory().buildView(context, fileName, assets, parent).view;
    }

    @Test
    public void buildsTheViewTreeWithItsIdsTextsLayoutsAndTaps() {
        files.put("Scene.xml", "<view id='root' layout='linear horizontal'>"
                + "<label id='title' text='Greeting'/><text-field id='email' hint='E-mail'/>"
                + "<button id='go' text='Go' onTap='handleGo'/></view>");

        View root = build("Scene.xml");

        // layout='linear horizontal' gives a horizontal LinearLayout as the root.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) root).getOrientation());
        assertEquals("Hello", ((TextView) XMLSceneUtils.findXMLViewById(root, "title")).getText().toString());
        EditText email = (EditText) XMLSceneUtils.findXMLViewById(root, "email");
        assertEquals("E-mail", email.getHint().toString());
        Button go = (Button) XMLSceneUtils.findXMLViewById(root, "go");
        // The onTap handler's name is kept as a tag on the button under the tap-event key.
        assertEquals("handleGo", go.getTag(XMLSceneUtils.TAP_EVENT_TAG_KEY));
        // Children keep document order, so the button, the third element, sits at index 2.
        assertSame(go, ((ViewGroup) root).getChildAt(2));
    }

    @Test
    public void anIncludedFileMergesIntoAnElementOfItsNameAndIsAChildOfAnother() {
        // outer names Inner.xml, so the included root merges into outer: its label comes first,
        // then outer's own label. holder names Label.xml, whose root is a label, so that label
        // becomes holder's child.
        files.put("Scene.xml", "<view id='outer' xml='Inner.xml'><label id='own'/><view id='holder' xml='Label.xml'/></view>");
        files.put("Inner.xml", "<view class='inner' layout='center'><label id='included'/></view>");
        files.put("Label.xml", "<label id='alone'/>");

        View root = build("Scene.xml");

        assertTrue(root instanceof FrameLayout);
        assertEquals("included", XMLSceneUtils.getXMLId(((ViewGroup) root).getChildAt(0)));
        assertEquals("own", XMLSceneUtils.getXMLId(((ViewGroup) root).getChildAt(1)));
        // The selector tag combines the element name, outer's id and the included root's class.
        assertEquals("view #outer .inner", root.getTag(XMLSceneUtils.CSS_SELECTOR_TAG_KEY));
        View holder = XMLSceneUtils.findXMLViewById(root, "holder");
        assertEquals("alone", XMLSceneUtils.getXMLId(((ViewGroup) holder).getChildAt(0)));
    }

    @Test
    public void styleRulesOfTheIdOverThoseOfTheClassOverThoseOfTheElement() throws Exception {
        files.put("Scene.xml", "<view><label id='a' class='note'/><label class='note'/><label/></view>");
        ViewGroup root = (ViewGroup) build("Scene.xml");

        // Traced: the first label matches all three rules and the id rule wins, giving blue and
        // display none (GONE). The second matches the class and element rules and the class wins,
        // giving green and hidden (INVISIBLE). The third matches only the element rule, giving red
        // and width match (MATCH_PARENT). #b matches nothing, and the leading comment is skipped.
        PCssStyleSheet.parse(new ByteArrayInputStream(("/* labels */ label { color: #FF0000; width: match }"
                + " .note { color: #00FF00; visibility: hidden } #a, #b { color: #0000FF; display: none }").getBytes()))
                .apply(root, assets);

        TextView byId = (TextView) root.getChildAt(0);
        TextView byClass = (TextView) root.getChildAt(1);
        TextView byElement = (TextView) root.getChildAt(2);
        assertEquals(Color.BLUE, byId.getCurrentTextColor());
        assertEquals(View.GONE, byId.getVisibility());
        assertEquals(Color.GREEN, byClass.getCurrentTextColor());
        assertEquals(View.INVISIBLE, byClass.getVisibility());
        assertEquals(Color.RED, byElement.getCurrentTextColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, byElement.getLayoutParams().width);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownElementIsRefused() {
        files.put("Scene.xml", "<view><marquee/></view>");
        // marquee is no element the factory knows, so building throws IllegalArgumentException.
        build("Scene.xml");
    }
}
