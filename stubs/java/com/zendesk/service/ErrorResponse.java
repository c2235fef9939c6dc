// Stand-in for the help-desk SDK's (Zendesk) error type: what a failed call to the help desk reports.
package com.zendesk.service;

public interface ErrorResponse
{
	/** The HTTP status of the reply, or -1 when no reply came. */
	int getStatus();

	String getReason();

	String getResponseBody();

	/** True when the help desk answered with an error status, false when it could not be reached. */
	boolean isHTTPError();
}
