package co.midalor.bigfishscenepack.susi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.RaveSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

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

    @Test
    public void anE_mailThatHasAnAccountIsRefusedWithCode3() throws Exception {
        signUp("ann@example.com", "secret1");

        SignUpResponse again = signUp("ANN@example.com", "other12");

        assertFalse(again.success);
        assertEquals("3", again.errors.code);
        assertEquals("An account with this e-mail address already exists.", again.errors.message);
    }
}
