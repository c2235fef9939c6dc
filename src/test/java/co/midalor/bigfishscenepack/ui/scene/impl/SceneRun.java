package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.midalor.bigfishscenepack.susi.SusiServer;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.SdkRun;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubserver.StubServer;

/**
 * A scene test's run: the stand-in server (one for the JVM, as the sign-in client keeps the service's host once it
 * read it), the SDK started against it as a guest, and an activity the scenes show in.
 */
class SceneRun {
    static final StubServer server = startServer();

    final SdkRun sdk = new SdkRun(server);
    final Activity activity;

    private static StubServer startServer() {
        try {
            return StubServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    SceneRun() throws Exception {
        sdk.start(sdk.configuration().put("BigFishSettings.General.SusiURL", server.url()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MidaLor.onStart(activity);
    }

    /** An account of the sign-in service that has signed in to the SDK once; the guest is back after. */
    void account(String email, String password) throws Exception {
        SignUpResponse signedUp = new SusiServer().post("/api/rave/signup",
                new JSONObject().put("email", email).put("pass", password), SignUpResponse.class);
        assertTrue(signedUp.success);
        assertNull(SdkRun.signInWithBigFish(email, email));
        assertNull(SdkRun.complete(MidaLor::logOut));
    }
}
