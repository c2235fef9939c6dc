// Stand-in for Belvedere (the help-desk SDK's file picker library): receives the files taken from a picker.
package com.zendesk.belvedere;

public abstract class BelvedereCallback<E>
{
	public abstract void success(E result);
}
