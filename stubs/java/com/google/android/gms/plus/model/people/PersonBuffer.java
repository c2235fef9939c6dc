// Stand-in for Google Play services' PersonBuffer (the Google+ API, not served any more): the people a call loaded.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public final class PersonBuffer
{
	private List<Person> mPeople;

	public PersonBuffer(List<Person> people)
	{
		mPeople = new ArrayList<Person>(people);
	}

	public int getCount()
	{
		return mPeople.size();
	}

	public Person get(int position)
	{
		return mPeople.get(position);
	}

	/** Releases the buffer; it holds nothing after. */
	public void close()
	{
		mPeople = new ArrayList<Person>();
	}
}
