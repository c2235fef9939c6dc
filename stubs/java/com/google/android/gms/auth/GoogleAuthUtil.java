// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth), which can't be had here.
// Tokens are the device's: the AccountManager's auth token of the Google account for the scope string; an account
// that needs the user's consent first gives a UserRecoverableAuthException with the consent activity's intent.
// The account a token was given for becomes the app's default account (see GoogleAccounts). An account's id is
// its Google+ profile's id.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.internal.GoogleAccounts;

import org.json.JSONObject;

import java.io.IOException;

public final class GoogleAuthUtil
{
	private GoogleAuthUtil()
	{
	}

	public static String getAccountId(Context context, String accountName) throws GoogleAuthException, IOException
	{
		JSONObject person = GoogleAccounts.getPerson(context, account(context, accountName));
		if (person == null || person.optString("id").isEmpty())
		{
			throw new GoogleAuthException("No profile for " + accountName);
		}
		return person.optString("id");
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException
	{
		Account account = account(context, accountName);
		Bundle result;
		try
		{
			result = AccountManager.get(context).getAuthToken(account, scope, null, false, null, null).getResult();
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new GoogleAuthException(String.valueOf(e.getMessage()));
		}
		String token = result.getString(AccountManager.KEY_AUTHTOKEN);
		if (token == null)
		{
			Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
			if (consent != null)
			{
				throw new UserRecoverableAuthException("NeedPermission", consent);
			}
			throw new GoogleAuthException("No token for " + accountName);
		}
		GoogleAccounts.setDefault(context, account);
		return token;
	}

	private static Account account(Context context, String accountName) throws GoogleAuthException
	{
		Account account = accountName == null ? null : GoogleAccounts.find(context, accountName);
		if (account == null)
		{
			throw new GoogleAuthException("BadUsername");
		}
		return account;
	}
}
