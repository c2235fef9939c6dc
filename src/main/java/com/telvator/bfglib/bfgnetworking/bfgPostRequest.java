/*
 * Volley string request that sends a caller-supplied string as its body and labels it as UTF-8
 * JSON; one constructor takes the HTTP method, the other always uses POST.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class bfgPostRequest extends StringRequest
{
	private String mHttpPostBody;
	private String mContentType = "application/json; charset=utf-8";
	
	public bfgPostRequest(int method, String url, String postBody, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(method, url, listener, errorListener);
		mHttpPostBody = postBody;
	}
	
	public bfgPostRequest(String url, String postBody, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(Request.Method.POST, url, listener, errorListener);
		mHttpPostBody = postBody;
	}
	
    @Override
    public byte[] getBody() throws AuthFailureError
    {
        // postBody must not be null, since getBody calls getBytes on it each time Volley asks for
        // the body.
        return mHttpPostBody.getBytes();
    }

	@Override
	public String getBodyContentType()
	{
		return mContentType;
	}
}
