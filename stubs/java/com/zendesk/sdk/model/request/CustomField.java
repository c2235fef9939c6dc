// Stand-in for the help-desk SDK's (Zendesk) custom field: a value for one of the help desk's ticket fields.
package com.zendesk.sdk.model.request;

public class CustomField
{
	private final Long id;
	private final String value;

	public CustomField(Long id, String value)
	{
		this.id = id;
		this.value = value;
	}

	public Long getId()
	{
		return id;
	}

	public String getValue()
	{
		return value;
	}
}
