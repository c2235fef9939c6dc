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

    @Test
    public void theResetMailGoesToAnAccountOnlyAndTheE_mailSentViewFollows() throws Exception {
        run.account("cai@example.com", "secret1");
        scene.show();
        SusiService susi = SceneRun.server.service(SusiService.class);
        int mails = susi.resetMails().size();

        ((EditText) view("signup-email-field")).setText("bob@example.com");
        view("send-email-button").performClick();
        SdkRun.await(() -> view("account-validity-error").getVisibility() == View.VISIBLE);
        ((EditText) view("signup-email-field")).setText("cai@example.com");
        view("send-email-button").performClick();
        SdkRun.await(() -> view("email-sent-scene").getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, view("forgot-password-scene").getVisibility());
        assertEquals("[cai@example.com]", susi.resetMails().subList(mails, susi.resetMails().size()).toString());
    }
}
