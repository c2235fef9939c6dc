// Part of the Google Play services stand-in (no such class in the real library): where its sign-in keeps what it knows.
// The Google accounts are the device's (AccountManager, type "com.google"); an account's Google+ profile is its user data
// "person" (a person resource in JSON: id, displayName, image.url) and the people in its circles its user data "people"
// (a JSON array of them). The app's default account (the one its API clients connect as) is the last account it was
// given a token for, kept in the app's preferences until cleared.
package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleAccounts
{
	public static final String TYPE = "com.google";

	private static final String PREFS = "com.google.android.gms.signin";
	private static final String DEFAULT_ACCOUNT = "defaultAccount";

	private GoogleAccounts()
	{
	}

	/** The device's Google account of that name, or null. */
	public static Account find(Context context, String name)
	{
		for (Account account : AccountManager.get(context).getAccountsByType(TYPE))
		{
			if (account.name.equals(name))
			{
				return account;
			}
		}
		return null;
	}

	public static Account getDefault(Context context)
	{
		String name = prefs(context).getString(DEFAULT_ACCOUNT, null);
		return name == null ? null : find(context, name);
	}

	public static void setDefault(Context context, Account account)
	{
		prefs(context).edit().putString(DEFAULT_ACCOUNT, account == null ? null : account.name).commit();
	}

	/** The account's Google+ profile, or null when the device has none for it. */
	public static JSONObject getPerson(Context context, Account account)
	{
		String json = AccountManager.get(context).getUserData(account, "person");
		try
		{
			return json == null ? null : new JSONObject(json);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/** The profiles of the people in the account's circles (none when the device has none for it). */
	public static JSONArray getPeople(Context context, Account account)
	{
		String json = AccountManager.get(context).getUserData(account, "people");
		try
		{
			return json == null ? new JSONArray() : new JSONArray(json);
		}
		catch (JSONException e)
		{
			return new JSONArray();
		}
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
