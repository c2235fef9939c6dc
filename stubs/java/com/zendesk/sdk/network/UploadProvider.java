// Stand-in for the help-desk SDK's (Zendesk) upload provider: sends a file to the help desk, which answers with the
// token a new ticket names it by.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.impl.ZendeskRestClient;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;

public class UploadProvider
{
	private final ZendeskRestClient client;

	public UploadProvider(ZendeskRestClient client)
	{
		this.client = client;
	}

	public void uploadAttachment(String fileName, File file, String mimeType, final ZendeskCallback<UploadResponse> callback)
	{
		byte[] bytes;
		try
		{
			bytes = Files.readAllBytes(file.toPath());
		}
		catch (IOException e)
		{
			callback.onError(ZendeskRestClient.error(String.valueOf(e)));
			return;
		}
		String path = "uploads.json?filename=" + URLEncoder.encode(fileName);
		client.send("POST", path, true, mimeType, bytes, new Relay<UploadResponse>(callback)
		{
			@Override
			public void onSuccess(JSONObject result)
			{
				JSONObject upload = result.optJSONObject("upload");
				if (upload == null || !upload.has("token"))
				{
					callback.onError(ZendeskRestClient.error("The help desk gave no upload token"));
					return;
				}
				callback.onSuccess(new UploadResponse(upload.optString("token")));
			}
		});
	}
}
