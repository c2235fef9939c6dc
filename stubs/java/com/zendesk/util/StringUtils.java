// Stand-in for the help-desk SDK's (Zendesk) string helpers.
package com.zendesk.util;

public final class StringUtils
{
	private StringUtils()
	{
	}

	public static boolean hasLength(String text)
	{
		return text != null && text.trim().length() > 0;
	}
}
