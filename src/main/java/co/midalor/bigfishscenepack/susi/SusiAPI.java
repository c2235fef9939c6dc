/*
 * Wraps the account calls for password reset, sign-in, sign-up and username as asynchronous
 * requests on one shared instance. Each public method hands a Runnable to runTask, which runs it
 * on an AsyncTask background thread. That Runnable makes a blocking request through the SusiServer
 * singleton and passes the parsed response, or the caught SocketTimeoutException, to sendResponse.
 * sendResponse posts the listener callback through mHandler, so callbacks arrive on the thread
 * whose Looper was captured when the singleton was first built. A null response with a null
 * exception means the request failed in some other way, or its reply could not be parsed.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.AsyncTask;
import android.os.Handler;

import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.ResponseListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.listener.UsernameListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.susi.model.UsernameResponse;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.util.logger.RaveLog;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SusiAPI {
    private final static String TAG = "SusiAPI";

    private static SusiAPI sInstance;

    /**
     * Handler() binds to the Looper of the thread that first calls getInstance and throws on a
     * thread without one, so that first call must come from a Looper thread, normally the main
     * thread.
     */
    private Handler mHandler = new Handler();

    private String mToken;

    private SusiAPI() {

    }

    /**
     * Synchronized so that concurrent first calls still build a single instance, and so a single
     * Handler.
     */
    public static synchronized SusiAPI getInstance() {
        if (sInstance == null)
            sInstance = new SusiAPI();
        return sInstance;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void forgotPassword(final String email, final ForgotPasswordListener listener) {
        runTask(new Runnable() {

            @Override
            public void run() {
                ForgotPasswordResponse r = null;
                SocketTimeoutException exception = null;
                try {
                    // The e-mail is URL-encoded so characters such as '&' or '+' cannot split the
                    // query, and SusiServer.get appends responseformat=json after it.
                    r = SusiServer.getInstance().get("/sallig/forgotpass/post?action=forgot_pass&email_forgot=" + enc(email), ForgotPasswordResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(r, exception, listener);
            }

        });
    }

    public void signIn(final String email, final String password, final SignInListener listener) {
        runTask(new Runnable() {

            @Override
            public void run() {
                SignInResponse r = null;
                SocketTimeoutException exception = null;
                try {
                    // The e-mail and password go in the POST body, out of the URL that servers and proxies log.
                    r = SusiServer.getInstance().post("/sallig/signin/post?action=login&persistent=yes", Arrays.<NameValuePair>asList(
                            new BasicNameValuePair("email_login", email), new BasicNameValuePair("pass", password)), SignInResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(r, exception, listener);
            }

        });
    }

    /**
     * Joins language and upper-cased region with '_', so "en" and "us" give "en_US", and takes the
     * newsletter name from the settings. Any throw, such as a null locale or region, is logged and
     * gives null instead of a partly filled object.
     */
    private JSONObject packSignUpData(String email, String pw) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            RaveLocale locale = MidaLor.getLocale();
            body.put("locale", locale.getLanguage() + '_' + locale.getRegion().toUpperCase());
            body.put("newsletter", RaveSettings.get("BigFishSettings.General.NewsletterName"));
            body.put("pass", pw);
        } catch (Throwable t) {
            body = null;
            RaveLog.e(TAG, "Error creating request JSON", t);
        }
        return body;
    }

    public void signUp(final String email, final String pw, final SignUpListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                final JSONObject body = packSignUpData(email, pw);
                SignUpResponse r = null;
                SocketTimeoutException exception = null;
                try {
                    // If packSignUpData returned null, this still sends a POST, just with no
                    // entity, because SusiServer.post only sets a body when it is non-null.
                    r = SusiServer.getInstance().post("/api/rave/signup", body, SignUpResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(r, exception, listener);
            }
        });
    }

    public void signUp(final String email, final String pw, final boolean optIn, final SignUpListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                // The server receives the opt-in as the string "yes" or "no", not as a JSON
                // boolean.
                final String optInString = optIn ? "yes" : "no";
                JSONObject body = packSignUpData(email, pw);
                SocketTimeoutException exception = null;
                // When packSignUpData returned null, put throws a NullPointerException. It is
                // caught below and body stays null, so the request goes out with no body.
                try {
                    body.put("optIn", optInString);
                } catch (Throwable t) {
                    body = null;
                    RaveLog.e(TAG, "Error creating request JSON", t);
                }
                SignUpResponse r = null;
                try {
                    r = SusiServer.getInstance().post("/api/rave/signup", body, SignUpResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(r, exception, listener);
            }
        });
    }

    public void userName(final String username, final UsernameListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                UsernameResponse r = null;
                SocketTimeoutException exception = null;
                try {
                    // The username is encoded for the same reason as the e-mail in forgotPassword.
                    r = SusiServer.getInstance().get("/sallig/username/post?action=upgrade&step=2&username=" + enc(username), UsernameResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(r, exception, listener);
            }

        });
    }

    /**
     * If UTF-8 is reported unsupported, the string is returned unencoded. A null argument makes
     * URLEncoder.encode throw a NullPointerException that is not caught here, so callers must pass
     * non-null values.
     */
    private String enc(String s) {
        try {
            s = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RaveLog.e(TAG, "Unsupported Encoding", e);
        }
        return s;
    }

    /**
     * AsyncTask requires execute() to be called from the main thread. The task's own result is
     * always null, so outcomes reach callers only through sendResponse.
     */
    public void runTask(final Runnable task) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                task.run();
                return null;
            }

        }.execute();
    }

    /**
     * With a null listener the request has still run, but its result is dropped. Otherwise the
     * callback is posted rather than called directly, so it runs on mHandler's thread and not on
     * the background thread.
     */
    private <T> void sendResponse(final T response, final SocketTimeoutException exception, final ResponseListener<T> listener) {
        if (listener != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onResponse(response, exception);
                }
            });
        }
    }

}
