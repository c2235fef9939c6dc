/*
 * Drives the login scene in a Robolectric activity against a stub server. One test checks that bad
 * input shows the e-mail and password errors. Fixing only the e-mail hides just its error, and no
 * request reaches the server. The other test checks that an e-mail without an account shows the
 * account error, with no sign-in call and the SDK left unauthenticated.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.SdkRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaveLoginSceneTest {

    private SceneRun run;
    private RaveLoginScene scene;

    @Before
    public void setUp() throws Exception {
        run = new SceneRun();
    }

    @After
    public void tearDown() {
        scene.dismissAll();
        run.sdk.stop();
    }

    /**
     * Each test builds the scene here rather than in setUp, so tearDown's dismissAll relies on
     * every test calling this first.
     */
    private void showLogin() throws Exception {
        scene = new RaveLoginScene(run.activity);
        scene.show();
    }

    private View view(String xmlId) {
        return scene.findViewByXMLId(xmlId);
    }

    private void signIn(String email, String password) {
        ((EditText) view("login-email")).setText(email);
        ((EditText) view("login-password-field")).setText(password);
        view("sign-in-button").performClick();
    }

    @Test
    public void aMalformedE_mailAndAPasswordOutOfLengthShowTheirErrorsUntilEditedAndNothingIsAsked() throws Exception {
        showLogin();
        // Baseline of all requests received so far; an equal count at the end means the invalid
        // attempts sent nothing.
        int calls = SceneRun.server.received().size();

        signIn("ann.example.com", "abcd");
        assertEquals(View.VISIBLE, view("invalid-email-error").getVisibility());
        assertEquals(View.VISIBLE, view("invalid-password-error").getVisibility());
        // A 4- and a 13-character password both keep the password error shown, while the corrected
        // e-mail clears its own.
        signIn("ann@example.com", "abcdefghijklm");

        assertEquals(View.GONE, view("invalid-email-error").getVisibility());
        assertEquals(View.VISIBLE, view("invalid-password-error").getVisibility());
        assertEquals(calls, SceneRun.server.received().size());
    }

    @Test
    public void anE_mailWithoutAnAccountShowsTheAccountErrorWithoutSigningIn() throws Exception {
        showLogin();
        // Only requests to the sign-in path are counted, so other calls the account check makes do
        // not affect the comparison.
        int signIns = SceneRun.server.received("/sallig/signin/").size();

        signIn("nobody@example.com", "secret1");

        SdkRun.await(() -> view("account-validity-error").getVisibility() == View.VISIBLE);
        assertEquals(signIns, SceneRun.server.received("/sallig/signin/").size());
        assertFalse(MidaLor.isAuthenticated());
    }
}
