/*
 * Drives the forgot-password scene in a Robolectric activity against a stub server whose mail
 * service records mails. The test follows the sign-up link and checks the form opens with an empty
 * e-mail field. It then sends an e-mail that has no account and checks that the account error
 * shows, the scene stays visible and the mail count is unchanged.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import co.midalor.sdk.SdkRun;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.xmlscene.util.XMLSceneUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.SusiService;

@RunWith(RobolectricTestRunner.class)
public class RaveForgotPasswordSceneTest {

    private SceneRun run;
    private RaveForgotPasswordScene scene;

    @Before
    public void setUp() throws Exception {
        run = new SceneRun();
        scene = new RaveForgotPasswordScene(run.activity);
    }

    @After
    public void tearDown() {
        scene.dismissAll();
        run.sdk.stop();
    }

    private View view(String xmlId) {
        return scene.findViewByXMLId(xmlId);
    }

    /** Taps the shown view under this one that raises the event. */
    private static boolean tap(View view, String event) {
        // A view matches when its tap-event tag equals the event and it is shown; the result of
        // clicking it is returned.
        if (event.equals(view.getTag(XMLSceneUtils.TAP_EVENT_TAG_KEY)) && view.isShown()) {
            return view.performClick();
        }
        // Otherwise children are searched depth first in order, stopping at the first successful
        // tap; a leaf with no match gives false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openedWithoutAnE_mailItsSignUpLinkOpensAnEmptyFormAndAnE_mailWithoutAccountGetsNoMail() throws Exception {
        scene.show();
        SusiService susi = SceneRun.server.service(SusiService.class);
        int mails = susi.resetMails().size();

        ViewGroup content = (ViewGroup) run.activity.findViewById(android.R.id.content);
        assertTrue(tap(content, "handleSignUp"));
        // The sign-up scene is taken as the content view's last child, the one added most
        // recently.
        SceneContextView signUp = (SceneContextView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(XMLSceneUtils.findXMLViewById(signUp, "signup-button").isShown());
        assertEquals("", ((EditText) XMLSceneUtils.findXMLViewById(signUp, "signup-email-field")).getText().toString());
        // The sign-up scene is finished so the remaining steps work on the forgot-password scene's
        // views.
        signUp.finish();

        ((EditText) view("signup-email-field")).setText("bob@example.com");
        view("send-email-button").performClick();
        // The account check does not answer at once, so the test waits for the error to be visible
        // before asserting.
        SdkRun.await(() -> view("account-validity-error").getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, view("forgot-password-scene").getVisibility());
        assertEquals(mails, susi.resetMails().size());
    }
}
