// Stand-in for Google Play services' GoogleApiClient (play-services-base), which can't be had here.
// Connecting succeeds when the Play services app is installed and the app has a default Google account
// (see GoogleAccounts); otherwise it fails with SERVICE_MISSING (or the availability code) or SIGN_IN_REQUIRED,
// without a resolution. Callbacks come on the main thread, as the real client's do.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.GoogleAccounts;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			mContext = context;
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		/** The client asks for every scope and API it is given; only sign-in and Google+ are stood in for. */
		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Account mAccount;
	private boolean mConnecting;

	private GoogleApiClient(Builder builder)
	{
		mContext = builder.mContext;
		mFailedListener = builder.mFailedListener;
		if (builder.mCallbacks != null)
		{
			mCallbacks.add(builder.mCallbacks);
		}
	}

	public Context getContext()
	{
		return mContext;
	}

	public void connect()
	{
		if (mAccount != null || mConnecting)
		{
			return;
		}
		mConnecting = true;
		int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
		final Account account = availability == ConnectionResult.SUCCESS ? GoogleAccounts.getDefault(mContext) : null;
		final int failure = availability != ConnectionResult.SUCCESS ? availability : ConnectionResult.SIGN_IN_REQUIRED;
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mConnecting = false;
				if (account == null)
				{
					if (mFailedListener != null)
					{
						mFailedListener.onConnectionFailed(new ConnectionResult(failure, null));
					}
					return;
				}
				mAccount = account;
				for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks))
				{
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect()
	{
		mAccount = null;
	}

	public boolean isConnected()
	{
		return mAccount != null;
	}

	public void registerConnectionCallbacks(final ConnectionCallbacks callbacks)
	{
		mCallbacks.add(callbacks);
		if (isConnected())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					callbacks.onConnected(null);
				}
			});
		}
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks)
	{
		mCallbacks.remove(callbacks);
	}

	/** The account the client is connected as, null while it is not connected. */
	public Account getAccount()
	{
		return mAccount;
	}
}
