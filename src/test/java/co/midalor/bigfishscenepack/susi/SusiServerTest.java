package co.midalor.bigfishscenepack.susi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.RaveSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.SusiService;

@RunWith(RobolectricTestRunner.class)
public class SusiServerTest {

    private StubServer server;
    private SusiServer susi;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        RaveSettings.set("BigFishSettings.General.SusiURL", server.url());
        susi = new SusiServer();
    }

    @After
    public void tearDown() {
        RaveSettings.set("BigFishSettings.General.SusiURL", null);
        server.stop();
    }

    private SignUpResponse signUp(String email, String pass) throws Exception {
        return susi.post("/api/rave/signup", new JSONObject().put("email", email).put("pass", pass), SignUpResponse.class);
    }

    private SignInResponse signIn(String email, String pass) throws Exception {
        return susi.get("/sallig/signin/post?action=login&email_login=" + email + "&pass=" + pass + "&persistent=yes",
                SignInResponse.class);
    }

    @Test
    public void anAccountSignedUpSignsInWithItsPasswordOnly() throws Exception {
        assertTrue(signUp("ann@example.com", "secret1").success);

        SignInResponse signedIn = signIn("ann@example.com", "secret1");
        assertTrue(signedIn.success);
        assertEquals("ann@example.com", signedIn.useremail);
        assertEquals("ann@example.com", server.service(SusiService.class).accountOfToken(signedIn.usertoken).email);

        SignInResponse refused = signIn("ann@example.com", "wrong1");
        assertFalse(refused.success);
        assertNull(refused.usertoken);
        assertEquals("The password is incorrect.", refused.getValidationText());
        assertEquals("No account exists for this e-mail address.", signIn("bob@example.com", "secret1").getValidationText());
    }

    @Test
    public void anE_mailThatHasAnAccountIsRefusedWithCode3() throws Exception {
        signUp("ann@example.com", "secret1");

        SignUpResponse again = signUp("ANN@example.com", "other12");

        assertFalse(again.success);
        assertEquals("3", again.errors.code);
        assertEquals("An account with this e-mail address already exists.", again.errors.message);
    }

    @Test
    public void aPasswordResetGoesOnlyToAnAccount() throws Exception {
        signUp("ann@example.com", "secret1");

        ForgotPasswordResponse unknown = susi.get("/sallig/forgotpass/post?action=forgot_pass&email_forgot=bob@example.com",
                ForgotPasswordResponse.class);
        ForgotPasswordResponse sent = susi.get("/sallig/forgotpass/post?action=forgot_pass&email_forgot=ann@example.com",
                ForgotPasswordResponse.class);

        assertFalse(unknown.success);
        assertEquals("No account exists for this e-mail address.", unknown.forgotPassword.msg);
        assertTrue(sent.success);
        assertEquals("[ann@example.com]", server.service(SusiService.class).resetMails().toString());
    }
}
