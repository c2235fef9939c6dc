/*
 * Performs blocking HTTPS requests against a host taken from the settings or a built-in default,
 * and maps JSON replies onto typed objects with Jackson. The get, put, delete and form-post
 * helpers build their URL through buildFullURL, which adds responseformat=json; the JSON post uses
 * the bare host plus path. All of them pass the request to doHTTP, which sets default headers and
 * buffers and logs the reply. doHTTP then hands the reply to parseResponse, which strips an
 * optional "(...);" wrapper before mapping. Timeouts surface as SocketTimeoutException, while any
 * other exception inside doHTTP is logged and yields null.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.Build;
import android.text.TextUtils;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class SusiServer {
    private static final String TAG = "SusiServer";

    private static final String HOST = "https://susi.example";
    private static final int PORT = 443;
    private static final String HOST_SETTING = "BigFishSettings.General.SusiURL";

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_IMAGE = "image/jpeg";
    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    private static SusiServer sInstance;

    private HttpClient mClient;
    private String mHost;
    private int mPort;
    private String mUserAgent;

    public SusiServer() {
        // The agent string carries the device model and manufacturer with a fixed trailing
        // version.
        mUserAgent = "RaveAndroidClient/" + Build.MODEL + "/" + Build.MANUFACTURER + "/" + "1.0";
        mClient = createClient();
        // The setting is read twice: once to test it for null and once to use it. HOST is the
        // fallback when the setting is absent.
        mHost = RaveSettings.get(HOST_SETTING) != null ? RaveSettings.get(HOST_SETTING) : HOST;
        mPort = PORT;
    }

    public static synchronized SusiServer getInstance() {
        if (sInstance == null)
            sInstance = new SusiServer();
        return sInstance;
    }

    /**
     * Builds an SSLContext with default key managers and random source (the nulls passed to init)
     * and wraps it in SusiSSLSocketFactory with browser-compatible hostname checks. The final
     * client reuses the temporary client's connection manager and parameters, so the https scheme
     * registered here applies to it. If any step throws, the error is logged and null is returned.
     */
    private HttpClient createClient() {
        DefaultHttpClient client = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // platform default trust managers validate the server certificate
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new SusiSSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = httpClient.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // The scheme is registered on the PORT constant, 443, not on mPort.
            sr.register(new Scheme("https", ssf, PORT));
            client = new DefaultHttpClient(ccm, httpClient.getParams());
        } catch (Exception ex) {
            RaveLog.e(TAG, "Unable to create HTTP/HTTPS client!", ex);
        }
        return client;
    }

    public <T> T get(String url, Class<T> responseType) throws SocketTimeoutException {
        return doHTTP(new HttpGet(buildFullURL(url)), responseType);
    }

    public <T> T post(String url, JSONObject body, Class<T> responseType) throws SocketTimeoutException {

        // Skips buildFullURL, so no responseformat parameter is added. No Content-Type is set
        // here, which leaves doHTTP to apply the JSON default.
        HttpPost request = new HttpPost(mHost + url);
        if (body != null) {
            try {
                // A failure to build the entity is only logged, and the request is then sent
                // without a body.
                request.setEntity(new StringEntity(body.toString(), "UTF-8"));
            } catch (Throwable t) {
                RaveLog.e(TAG, "Exception parsing post body", t);
            }
        }
        return doHTTP(request, responseType);
    }

    public <T> T post(String url, List<NameValuePair> form, Class<T> responseType) throws SocketTimeoutException {
        HttpPost request = new HttpPost(buildFullURL(url));
        try {
            request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            RaveLog.e(TAG, "Unsupported Encoding", e);
        }
        // Setting this header before doHTTP keeps the JSON default from being applied to a form
        // body.
        request.setHeader("Content-Type", CONTENT_TYPE_FORM);
        return doHTTP(request, responseType);
    }

    public <T> T put(String url, Class<T> responseType) throws SocketTimeoutException {
        return doHTTP(new HttpPut(buildFullURL(url)), responseType);
    }

    public <T> T delete(String url, Class<T> responseType) throws SocketTimeoutException {
        return doHTTP(new HttpDelete(buildFullURL(url)), responseType);
    }

    /**
     * Chooses the separator by whether a query already exists: "/a?x=1" becomes host +
     * "/a?x=1&responseformat=json", and "/a" becomes host + "/a?responseformat=json".
     */
    private String buildFullURL(String url) {
        String myUrl = mHost + url;
        if (myUrl.contains("?"))
            myUrl += '&';
        else
            myUrl += '?';
        myUrl += "responseformat=json";
        return myUrl;
    }

    private <T> T doHTTP(HttpRequestBase req, Class<T> responseType) throws SocketTimeoutException {
        T o = null;
        // query strings may carry credentials, so only the path is logged
        RaveLog.i(TAG, "Performing " + req.getMethod() + " to " + req.getURI().getPath());
        // Only set when absent, so a header already placed by a caller, such as the form post's,
        // survives.
        if (!req.containsHeader("Content-Type"))
            req.setHeader("Content-Type", CONTENT_TYPE_JSON);
        // Locale.toString uses an underscore, so the header value looks like "en_US" rather than
        // "en-US".
        req.addHeader("Accept-Language", Locale.getDefault().toString());
        req.addHeader("User-Agent", mUserAgent);
        try {
            // The handler runs while the connection is still open. What it returns outlives
            // execute only because its entity has been replaced with a buffered copy.
            HttpResponse response = (HttpResponse) mClient.execute(req, new ResponseHandler<HttpResponse>() {

                @Override
                public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    int httpCode = response.getStatusLine().getStatusCode();
                    // Buffering reads the whole body into memory, so it can be turned into a
                    // string for logging here and read again by parseResponse after the connection
                    // is released.
                    BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
                    String responseBody = EntityUtils.toString(entity);
                    RaveLog.i(TAG, "response code:" + httpCode);
                    // The status code is only logged, never checked, so error replies are still
                    // parsed into responseType below.
                    if (!TextUtils.isEmpty(responseBody)) {
                        GGTextUtils.print(TAG, "response", responseBody);
                    }
                    response.setEntity(entity);
                    response.setStatusLine(response.getStatusLine());
                    return response;
                }

            });
            o = parseResponse(response, responseType);
        } catch (SocketTimeoutException unavailable) {
            RaveLog.e(TAG, "Error, server unavailable", unavailable);
            throw new SocketTimeoutException("BFServerUnavailableStr");
        } catch (Exception e) {
            RaveLog.e(TAG, "Error performing HTTP request", e);
        }
        return o;
    }

    /**
     * Unknown JSON fields are ignored rather than failing the mapping. A wrapped body such as
     * "({\"a\":1});", 10 characters long, is cut with substring(1, 8) to "{\"a\":1}" before
     * mapping.
     */
    private <T> T parseResponse(HttpResponse response, Class<T> responseType) throws IOException {
        T output;
        InputStream content = response.getEntity().getContent();
        String buf = streamToString(content);
        ObjectMapper om = new ObjectMapper();
        om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        if (buf.startsWith("(") && buf.endsWith(");")) {
            output = om.readValue(buf.substring(1, buf.length() - 2), responseType);
        } else {
            output = om.readValue(buf, responseType);
        }
        return output;
    }

    /**
     * Lines are joined with their line breaks dropped and are decoded with the platform default
     * charset. The stream is closed afterwards.
     */
    String streamToString(InputStream in) throws IOException {
        StringBuilder out = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        for (String line = br.readLine(); line != null; line = br.readLine())
            out.append(line);
        br.close();
        return out.toString();
    }
}
