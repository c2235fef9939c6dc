// Stand-in for the Tune SDK's event (com.tune.TuneEvent), which is not served: it keeps the values
// it is built with, for the Tune stand-in to record.
package com.tune;

import java.util.Date;
import java.util.List;

public class TuneEvent
{
	public final String eventName;
	public double revenue;
	public String currencyCode;
	public String advertiserRefId;
	public String attribute1;
	public String attribute2;
	public String attribute3;
	public Date date1;
	public List<TuneEventItem> eventItems;

	public TuneEvent(String eventName)
	{
		this.eventName = eventName;
	}

	public TuneEvent withRevenue(double revenue)
	{
		this.revenue = revenue;
		return this;
	}

	public TuneEvent withCurrencyCode(String currencyCode)
	{
		this.currencyCode = currencyCode;
		return this;
	}

	public TuneEvent withAdvertiserRefId(String advertiserRefId)
	{
		this.advertiserRefId = advertiserRefId;
		return this;
	}

	public TuneEvent withAttribute1(String value)
	{
		attribute1 = value;
		return this;
	}

	public TuneEvent withAttribute2(String value)
	{
		attribute2 = value;
		return this;
	}

	public TuneEvent withAttribute3(String value)
	{
		attribute3 = value;
		return this;
	}

	public TuneEvent withDate1(Date date)
	{
		date1 = date;
		return this;
	}

	public TuneEvent withEventItems(List<TuneEventItem> items)
	{
		eventItems = items;
		return this;
	}
}
