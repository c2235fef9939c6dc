// Stand-in for the Tune SDK's event (com.tune.TuneEvent), which is not served: it keeps its name,
// for the Tune stand-in to record; the values it is built with go nowhere.
package com.tune;

import java.util.Date;
import java.util.List;

public class TuneEvent
{
	public final String eventName;

	public TuneEvent(String eventName)
	{
		this.eventName = eventName;
	}

	public TuneEvent withRevenue(double revenue)
	{
		return this;
	}

	public TuneEvent withCurrencyCode(String currencyCode)
	{
		return this;
	}

	public TuneEvent withAdvertiserRefId(String advertiserRefId)
	{
		return this;
	}

	public TuneEvent withAttribute1(String value)
	{
		return this;
	}

	public TuneEvent withAttribute2(String value)
	{
		return this;
	}

	public TuneEvent withAttribute3(String value)
	{
		return this;
	}

	public TuneEvent withDate1(Date date)
	{
		return this;
	}

	public TuneEvent withEventItems(List<TuneEventItem> items)
	{
		return this;
	}
}
