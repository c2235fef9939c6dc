// Stand-in for the Tune SDK's event item (com.tune.TuneEventItem), which is not served: it keeps
// its name and first attribute.
package com.tune;

public class TuneEventItem
{
	public final String itemname;
	public String attribute1;

	public TuneEventItem(String itemname)
	{
		this.itemname = itemname;
	}

	public TuneEventItem withAttribute1(String value)
	{
		attribute1 = value;
		return this;
	}
}
