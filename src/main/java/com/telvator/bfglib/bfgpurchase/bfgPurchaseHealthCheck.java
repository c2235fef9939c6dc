/*
 * Checks the purchase service by requesting a URL built from the store, app, library and OS
 * versions and a random client seed. The reply is JSON whose "result" field is Base64 text; it is
 * decoded, decrypted with a key from bfgCrypto, and read as UTF-8. The plain text must be
 * "seed:time" with the seed matching the one sent. A match stores the time in mEpochTime and posts
 * NOTIFICATION_HEALTH_CHECK_SUCCEEDED, while any failing step posts
 * NOTIFICATION_HEALTH_CHECK_FAILED. The seed and time are static, so they stay the same for every
 * request made in the process.
 */
package com.telvator.bfglib.bfgpurchase;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class bfgPurchaseHealthCheck {
    public static final String NOTIFICATION_HEALTH_CHECK_SUCCEEDED = "NOTIFICATION_HEALTH_CHECK_SUCCEEDED";
    public static final String NOTIFICATION_HEALTH_CHECK_FAILED    = "NOTIFICATION_HEALTH_CHECK_FAILED";

    /**
     * Lazily created singleton; sharedInstance is synchronized, so concurrent first calls still
     * produce a single instance.
     */
    private static bfgPurchaseHealthCheck sInstance = null;
    /**
     * -1 marks a seed not yet generated; once set, the same seed is sent with every later request.
     */
    private static int                    mClientSeed = -1;
    /**
     * Starts empty and is replaced only by a successful parse, so a failed check leaves the
     * previous time in place.
     */
    private static String                 mEpochTime = "";
    private static final String           TAG = "bfgPurchaseHealthCheck";

    /**
     * Holds the still-encoded "result" text from the latest response, kept between the JSON and
     * Base64 steps.
     */
    private String                        mResponseData;

    private bfgPurchaseHealthCheck(){
    }

    public static synchronized bfgPurchaseHealthCheck sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgPurchaseHealthCheck();
        }
        return sInstance;
    }

    private void generateClientSeed() {
        if (mClientSeed == -1) {
            // Math.random() is in [0,1), so the rounded product is 0 to 1000 and the seed is 1 to
            // 1001.
            mClientSeed = (int)Math.round(Math.random() * 1000) + 1;  // Seed a number between 1 and 1001
        }
    }

    public void sendHealthCheckRequest() {
        generateClientSeed();

        bfgLog.debug(TAG, "Generated the Client Seed: " + mClientSeed );
        StringRequest stringRequest = new StringRequest(createHealthCheckURL(mClientSeed),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String responseString = null;

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // A reply that is not JSON, has no "result", or has a non-String
                            // result throws into the catch below and is reported as a failure.
                            mResponseData = (String)jsonResponse.get("result");
                        }catch (Exception e) {
                            bfgLog.e(TAG, "Error creating JSON object from response" + response);
                            if (NSNotificationCenter.defaultCenter() != null) {
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            }
                            return;
                        }

                        byte[] encData = null;
                        try {
                            // A null result ends in the NullPointerException catch, and text that
                            // is not valid Base64 ends in the IllegalArgumentException catch; both
                            // are reported as failures.
                            encData = Base64.decode(mResponseData, Base64.DEFAULT);
                        }
                        catch(IllegalArgumentException iae) {
                            bfgLog.w(TAG, "illegal argument in response: "+mResponseData);
                            if(NSNotificationCenter.defaultCenter() != null) {
                                NSNotificationCenter.defaultCenter().postNotification( NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            }
                            return;
                        } catch (NullPointerException e) {
                            bfgLog.w(TAG, "null response.");
                            if(NSNotificationCenter.defaultCenter() != null) {
                                NSNotificationCenter.defaultCenter().postNotification( NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            }
                            return;
                        }

                        bfgCrypto cryptor = new bfgCrypto();
                        // The key is built from bfgConsts.CONST_BYTE_KEY passed as all three
                        // arguments, and the resulting bytes are turned into a String before being
                        // handed to decryptData as chars.
                        String keyString = new String( cryptor.genHealthCheck(bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY) );

                        byte[] data = bfgCrypto.decryptData(encData, keyString.toCharArray() );

                        // A null decrypt result or an encoding error leaves responseString null,
                        // which the isEmpty check below turns into a failure notification.
                        if(data == null) {
                            bfgLog.d(TAG, "bfgCrypto.decryptData returned NULL data.");
                        }
                        else {
                            try {
                                responseString = new String(data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                bfgLog.debug(TAG, "response failed to parse with error: " + e);
                            }
                        }
                        // parse out the response
                        if(!TextUtils.isEmpty(responseString)) {
                            parseResponse(responseString);
                        }
                        else {
                            if (NSNotificationCenter.defaultCenter() != null) {
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (NSNotificationCenter.defaultCenter() != null) {
                            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                        }
                        bfgLog.debug(TAG  , "connection didFailWithError: " + error.toString());
                    }
                });
        // add the request to the queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 0, 1.0f));
        // The request queue is obtained through the application context of the top-most activity,
        // so a current activity is needed when this runs.
        bfgVolley.getInstance(bfgManager.sharedInstance().getTopMostViewController().getApplicationContext()).addToRequestQueue(stringRequest);
    }

    public String getEpochTime() {
        return mEpochTime;
    }

    private void parseResponse(String response) {
        boolean bResult = false;
        final String[] params = response.split(":");
        String notificationString;
        // both the clientSeed and timestamp must exist, and the client seed must equal the number sent
        if (params.length > 1 && mClientSeed == Integer.parseInt(params[0])){
            mEpochTime = params[1];
            bResult =  true;
        } else {
            bfgLog.debug(TAG, "Health check failed");
        }

        if (NSNotificationCenter.defaultCenter() != null) {
            // notify our listener with the outcome
            notificationString = bResult ? NOTIFICATION_HEALTH_CHECK_SUCCEEDED : NOTIFICATION_HEALTH_CHECK_FAILED;
            // pass the epoch time in the data field
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName( notificationString, mEpochTime), 0);
        }
    }

    private String createHealthCheckURL(int client_seed) {
        String serverDomain = bfgSettings.getString(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, "https://mobile.store.example");

        // Joins the parts with "/"; the library version is shown as eight zero-padded lowercase
        // hex digits, so 0x1A becomes "0000001a", and the seed comes last.
        String url = String.format("%s%s%s%s/%s/%s/%s/%s", serverDomain, "/purchase", "/serviceCheck/v1/",
                bfgPurchase.sInstance.getAppstoreName().toLowerCase(), bfgUtils.getAppIdentifier(),
                String.format("%08x",bfgLibPrefix.BFGLIB_VERSION_CURRENT), Build.VERSION.RELEASE, client_seed);
        return url;
    }
}
