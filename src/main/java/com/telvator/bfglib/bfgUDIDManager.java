package com.telvator.bfglib;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Keeps the device's bfgUDID. sendDeviceInfoParameters reads the advertising id the device holds into the
 * settings that bfgUtils reads, sends the device information to the device service, stores the bfgUDID it
 * answers (setting BFGUDID) and posts BFUDID_NOTIFICATION_UPDATED. The same device information goes with the
 * SDK's other posts as their "deviceInfo" (getDeviceServiceData).
 */
public class bfgUDIDManager {

    public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";

    private static final String TAG = bfgUDIDManager.class.getSimpleName();
    private static final String DEVICE_SERVICE_BFGUDID_KEY = "bfgudid";
    // Where the device keeps its advertising id and its limit-ad-tracking choice (Settings.Secure)
    private static final String SECURE_ADVERTISING_ID = "advertising_id";
    private static final String SECURE_LIMIT_AD_TRACKING = "limit_ad_tracking";

    private static bfgUDIDManager sSharedInstance;

    private boolean mRequestInProgress;

    public static synchronized bfgUDIDManager sharedInstance()
    {
        if (sSharedInstance == null)
        {
            sSharedInstance = new bfgUDIDManager();
        }
        return sSharedInstance;
    }

    /**
     * The device information the device service is sent: the Android id and the advertising ids with their
     * limit-ad-tracking values, as far as they are known. Null while the SDK has no context.
     */
    public Hashtable<String, Object> getDeviceServiceData()
    {
        if (bfgManager.getBaseContext() == null)
        {
            return null;
        }

        Hashtable<String, Object> deviceInfo = new Hashtable<String, Object>();
        String androidId = bfgUtils.getUniqueIdentifier();
        if (androidId != null)
        {
            deviceInfo.put(bfgConsts.BFGCONST_ANDROID_ID_QUERY_PARAMETER, androidId);
        }
        if (bfgUtils.googleAid() != null)
        {
            deviceInfo.put(bfgConsts.BFGCONST_GOOGLE_AID_QUERY_PARAMETER, bfgUtils.googleAid());
            deviceInfo.put("google_limit_ad_tracking", bfgUtils.googleLimitAdTracking());
        }
        if (bfgUtils.amazonAid() != null)
        {
            deviceInfo.put("amazon_aid", bfgUtils.amazonAid());
            deviceInfo.put("amazon_limit_ad_tracking", bfgUtils.amazonLimitAdTracking());
        }
        return deviceInfo;
    }

    public void sendDeviceInfoParameters()
    {
        Context context = bfgManager.getBaseContext();
        if (context == null || mRequestInProgress)
        {
            return;
        }

        readAdvertisingId(context.getContentResolver());

        String url = bfgUtils.standardizePostURL(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG,
                bfgConsts.BFGCONST_MOBILE_SERVER, bfgConsts.BFGCONST_DEVICE_SERVICE);
        String body = bfgUtils.standardizePostPayload(true, null);

        bfgPostRequest request = new bfgPostRequest(url, body, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                mRequestInProgress = false;
                String bfgudid = null;
                try
                {
                    bfgudid = new JSONObject(response).optString(DEVICE_SERVICE_BFGUDID_KEY, null);
                }
                catch (Exception e)
                {
                    bfgLog.e(TAG, "Device service answered no JSON: " + response);
                }

                if (bfgudid == null || bfgudid.isEmpty() || bfgudid.equals(bfgConsts.INVALID_BFGUDID))
                {
                    bfgLog.e(TAG, "Device service answered no bfgUDID.");
                    return;
                }

                bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, bfgudid);
                bfgSettings.write();
                bfgLog.d(TAG, "BFG SDK - bfgUDID updated: " + bfgudid);

                NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
                if (notificationCenter != null)
                {
                    notificationCenter.postNotification(NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, bfgudid), 0);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                mRequestInProgress = false;
                bfgLog.e(TAG, "Device service request failed: " + error);
            }
        });

        mRequestInProgress = true;
        bfgVolley.getInstance(context).addToRequestQueue(request);
    }

    // The advertising id goes into the settings of the store the app is built for.
    private void readAdvertisingId(ContentResolver contentResolver)
    {
        String advertisingId = Settings.Secure.getString(contentResolver, SECURE_ADVERTISING_ID);
        if (advertisingId != null)
        {
            int limitAdTracking = Settings.Secure.getInt(contentResolver, SECURE_LIMIT_AD_TRACKING, 0);
            boolean amazon = bfgConsts.AMAZON.equalsIgnoreCase(bfgSettings.getString(bfgSettings.BFG_SETTING_APP_STORE, bfgConsts.DEFAULT_APPSTORE));
            bfgSettings.set(amazon ? bfgSettings.BFG_SETTING_AAID : bfgSettings.BFG_SETTING_GAID, advertisingId);
            bfgSettings.set(amazon ? bfgSettings.BFG_SETTING_AAID_ENABLED : bfgSettings.BFG_SETTING_GAID_ENABLED, limitAdTracking);
        }
    }
}
