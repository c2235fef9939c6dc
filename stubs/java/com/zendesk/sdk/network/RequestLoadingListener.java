// Stand-in for the help-desk SDK's (Zendesk) listener of the ticket list's loading.
package com.zendesk.sdk.network;

import com.zendesk.service.ErrorResponse;

public interface RequestLoadingListener
{
	void onLoadStarted();

	void onLoadFinished(int requestListCount);

	void onLoadError(ErrorResponse errorResponse);
}
