// Stand-in for the help-desk SDK's (Zendesk) identity: who the tickets sent from this device belong to.
package com.zendesk.sdk.model.access;

public interface Identity
{
	String getName();

	String getEmail();
}
