/*
 * Shows the e-mail sign-up scene in a fresh SceneRun and checks that an e-mail which already has
 * an account is refused on the scene itself. setUp builds a new run and scene for each test.
 * tearDown dismisses the scene's views before it stops the SDK.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import co.midalor.sdk.SdkRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaveSignUpEmailSceneTest {

    private SceneRun run;
    private RaveSignUpEmailScene scene;

    @Before
    public void setUp() throws Exception {
        run = new SceneRun();
        scene = new RaveSignUpEmailScene(run.activity, null);
    }

    @After
    public void tearDown() {
        scene.dismissAll();
        run.sdk.stop();
    }

    private View view(String xmlId) {
        return scene.findViewByXMLId(xmlId);
    }

    @Test
    public void anE_mailThatHasAnAccountIsRefusedBeforeAnythingIsCreated() throws Exception {
        run.account("bea@example.com", "secret1");
        scene.show();
        // The count is taken after run.account, which itself posts to the sign-up endpoint on the
        // shared static server, so the comparison sees only requests the scene makes.
        int signUps = SceneRun.server.received("/api/rave/signup").size();

        ((EditText) view("signup-email-field")).setText("bea@example.com");
        ((EditText) view("signup-password-field")).setText("secret1");
        view("signup-button").performClick();

        // await runs the main looper until the error shows; the unchanged count then shows that no
        // sign-up request was sent.
        SdkRun.await(() -> view("account-validity-error").getVisibility() == View.VISIBLE);
        assertEquals(signUps, SceneRun.server.received("/api/rave/signup").size());
    }
}
