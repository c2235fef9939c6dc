// Stand-in for Google Play services' People API (the Google+ API, not served any more).
// The current person is the connected account's Google+ profile and the visible people are the people in its
// circles, both as the device keeps them for the account (see GoogleAccounts); a client that is not connected
// has no current person, and its loads fail with SIGN_IN_REQUIRED.
package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.GoogleAccounts;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class People
{
	public static final class LoadPeopleResult
	{
		private final Status mStatus;
		private final PersonBuffer mPersonBuffer;

		LoadPeopleResult(Status status, PersonBuffer personBuffer)
		{
			mStatus = status;
			mPersonBuffer = personBuffer;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public PersonBuffer getPersonBuffer()
		{
			return mPersonBuffer;
		}
	}

	People()
	{
	}

	public Person getCurrentPerson(GoogleApiClient client)
	{
		Account account = client.getAccount();
		JSONObject person = account == null ? null : GoogleAccounts.getPerson(client.getContext(), account);
		return person == null ? null : new Person(person);
	}

	/** The people in the account's circles; the page token is unused, all of them come in one page. */
	public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken)
	{
		return load(client, (Collection<String>) null);
	}

	/** The people of those ids among the account's circles. */
	public PendingResult<LoadPeopleResult> load(GoogleApiClient client, Collection<String> personIds)
	{
		Account account = client.getAccount();
		if (account == null)
		{
			return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(new Status(ConnectionResult.SIGN_IN_REQUIRED), null));
		}
		JSONArray resources = GoogleAccounts.getPeople(client.getContext(), account);
		List<Person> people = new ArrayList<Person>();
		for (int i = 0; i < resources.length(); i++)
		{
			JSONObject resource = resources.optJSONObject(i);
			if (resource != null && (personIds == null || personIds.contains(resource.optString("id"))))
			{
				people.add(new Person(resource));
			}
		}
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(new Status(ConnectionResult.SUCCESS), new PersonBuffer(people)));
	}
}
