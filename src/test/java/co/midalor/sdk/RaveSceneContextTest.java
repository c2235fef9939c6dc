/*
 * Loads the bundled scene XML files into a RaveSceneContext and checks the ids, tap events,
 * listeners and styles they give. collectTaps walks a view tree and gathers each tap-event tag.
 * words splits a space-separated list, and assertScene loads one file into a new root view. It
 * then checks that every listed id is found and every listed tap name is among the gathered tags.
 * JUnit makes a new instance for each test, so each test has its own context and root.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.xmlscene.util.XMLSceneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RaveSceneContextTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RaveSceneContext scene = new RaveSceneContext(context);
    /**
     * This root serves the tests that load a single file; assertScene makes a new root for each
     * file instead.
     */
    private final ViewGroup root = scene.createDefaultRootView();

    /**
     * Pre-order walk: a view's own tag is added before its children's, so tags at any depth end up
     * in out, duplicates kept.
     */
    private static void collectTaps(View view, List<Object> out) {
        if (view.getTag(XMLSceneUtils.TAP_EVENT_TAG_KEY) != null) {
            out.add(view.getTag(XMLSceneUtils.TAP_EVENT_TAG_KEY));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTaps(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> words(String text) {
        // The empty check matters because "".split(" ") gives one empty string; without it, the
        // YearPickerScene check would require a tap event named "".
        return text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split(" "));
    }

    private void assertScene(String fileName, String ids, String taps) {
        ViewGroup parent = scene.createDefaultRootView();
        scene.loadSceneXML(fileName, parent);
        for (String id : words(ids)) {
            // The message names the file and the id, so a failure shows which scene lacks which
            // view.
            assertNotNull(fileName + " #" + id, scene.findViewByXMLId(id));
        }
        List<Object> found = new ArrayList<Object>();
        collectTaps(parent, found);
        // containsAll lets a file hold more tap events than listed; only the listed ones must be
        // there, and the message prints everything found.
        assertTrue(fileName + " " + found, found.containsAll(words(taps)));
    }

    @Test
    public void eachSceneFileHoldsTheIdsAndTapEventsItsSceneUses() {
        // Ids of the social sign-in widgets and touch overlays, which both AuthHomeScene and
        // LoginScene must hold.
        String social = "google-enabled google-disabled reportingGoogleTouchOverlay reportingGoogleEnabledFBTouchOverlay "
                + "reportingGoogleDisabledFBTouchOverlay sign-in-with-facebook-widget-google-enabled "
                + "sign-in-with-facebook-widget-google-disabled sign-in-with-gplus-widget";
        assertScene("ModalWindowWidget.xml", "content-view", "dismiss");
        assertScene("ProgressWidget.xml", "status-label cancel-button", "cancel");
        assertScene("AuthHomeScene.xml", social + " privacy-statement", "handleSignIn handleSignUp");
        assertScene("LoginScene.xml", social + " sign-in-button help-text login-email login-password-field "
                + "invalid-email-error invalid-password-error account-validity-error",
                "loginWithEmail signUp handleForgot handleBack");
        assertScene("SignUpEmailScene.xml", "normal-appearance coppa-appearance newsletter-appearance "
                + "sign-up-newsletter-scene newsletter-checkbox-on newsletter-checkbox-off year-of-birth-label signup-button "
                + "privacy-statement-normal privacy-statement-coppa privacy-statement-casl signup-email-field "
                + "signup-password-field invalid-email-error invalid-password-error account-validity-error",
                "continueSignUp handleSignIn toggleNewsletter selectBirthYear");
        // An empty tap list here checks no tap events, only the list view.
        assertScene("YearPickerScene.xml", "year-picker-list-view", "");
        assertScene("ForgotPasswordScene.xml", "forgot-password-scene email-sent-scene send-email-button need-help-label "
                + "signup-email-field invalid-email-error account-validity-error", "send_email handleSignUp handleSignIn");
        assertScene("SignUpLandingScene.xml", "sign-up-coppa-failure sign-up-successful user-id-label profile-pic "
                + "connect-to-facebook-options sign-up-done coppa-eligibility-error-hyperlink",
                "connectToFacebook done handleClose handleNotNow");
    }

    @Test
    public void aTapReachesTheListenerBoundToItsEventNameUntilUnbound() {
        scene.loadSceneXML("LoginScene.xml", root);
        List<View> tapped = new ArrayList<View>();
        scene.addOnTapListener("loginWithEmail", tapped::add);
        View signIn = scene.findViewByXMLId("sign-in-button");

        signIn.performClick();
        // Binding null to the event name removes the listener, so the second click adds nothing
        // and tapped holds the button once.
        scene.addOnTapListener("loginWithEmail", null);
        signIn.performClick();

        assertEquals(Arrays.asList(signIn), tapped);
        assertTrue(scene.findViewByXMLId("login-email") instanceof EditText);
        assertNotNull(scene.findWidgetById("sign-in-with-facebook-widget-google-disabled", FacebookLoginWidgetBuilder.class));
    }

    @Test
    public void theSceneStyleSheetStylesItsViews() {
        scene.loadSceneXML("SignUpEmailScene.xml", root);

        // The stylesheet is applied to the root the XML was loaded into, after loading, so its
        // rules reach those views.
        scene.applyCSS("SignUpEmailScene.css", root);

        assertEquals(View.INVISIBLE, scene.findViewByXMLId("coppa-appearance").getVisibility());
        assertEquals(View.VISIBLE, scene.findViewByXMLId("normal-appearance").getVisibility());
        // Colours are compared as Android ARGB ints, where a leading 0xFF means fully opaque.
        assertEquals(0xFFD32F2F, ((TextView) scene.findViewByXMLId("invalid-email-error")).getCurrentTextColor());
        assertEquals(0xFF1E88E5, ((TextView) scene.findViewByXMLId("year-of-birth-label")).getCurrentTextColor());
    }
}
