// Stand-in for the Tune SDK's event item (com.tune.TuneEventItem), which is not served: nothing
// reads an item here, so it keeps nothing.
package com.tune;

public class TuneEventItem
{
	public TuneEventItem(String itemname)
	{
	}

	public TuneEventItem withAttribute1(String value)
	{
		return this;
	}
}
