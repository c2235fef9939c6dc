// Stand-in for the help-desk SDK's (Zendesk) choice of showing a contact button on the help articles screen.
package com.zendesk.sdk.support;

public enum ContactUsButtonVisibility
{
	OFF
}
