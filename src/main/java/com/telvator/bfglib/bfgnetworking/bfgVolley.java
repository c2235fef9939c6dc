/*
 * Process-wide holder of one Volley request queue: getInstance builds the single instance from the
 * first context it receives, and addToRequestQueue gives each request a 60-second initial timeout
 * before queueing it, except service-check requests, which keep their existing retry policy.
 */
package com.telvator.bfglib.bfgnetworking;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class bfgVolley
{
    public static final int TIMEOUT_MS = 60000;

	private static volatile bfgVolley sInstance = null;
    private RequestQueue mRequestQueue;
    private static Context sCtx;
    
    private bfgVolley(Context context)
    {
        // Storing the application context instead of the given one avoids keeping an activity
        // alive; later getInstance calls ignore their context argument.
        sCtx = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }
    
    public static synchronized bfgVolley getInstance(Context context)
    {
    	if (sInstance == null)
    	{
	        synchronized (bfgVolley.class)
	        {
	        	if (sInstance == null)
	        	{
	        		sInstance = new bfgVolley(context);
	        	}
	        }
    	}
        return sInstance;
    }
    
    public RequestQueue getRequestQueue()
    {
        if (mRequestQueue == null)
        {      
            mRequestQueue = Volley.newRequestQueue(sCtx.getApplicationContext());
        }
        
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req)
    {
    	// Service check requests keep the default retry policy
    	if (!req.getUrl().contains("/serviceCheck/v1/"))
    	{
	        // TIMEOUT_MS is the first attempt's timeout, and each default retry scales it by the
	        // default backoff multiplier.
	        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS,
	        		DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
	                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    	}
        
        getRequestQueue().add(req);
    }
}
