// Stand-in for the help-desk SDK's (Zendesk) request provider: creates the user's tickets on the help desk and lists
// them back.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.network.impl.ZendeskRestClient;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RequestProvider
{
	private final ZendeskRestClient client;

	public RequestProvider(ZendeskRestClient client)
	{
		this.client = client;
	}

	public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback)
	{
		JSONObject body;
		try
		{
			List<CustomField> fields = request.getCustomFields();
			JSONArray customFields = new JSONArray();
			for (CustomField field : fields == null ? new ArrayList<CustomField>() : fields)
			{
				customFields.put(new JSONObject().put("id", field.getId()).put("value", field.getValue() == null ? JSONObject.NULL : field.getValue()));
			}
			JSONObject comment = new JSONObject().put("body", request.getDescription());
			if (request.getAttachments() != null)
			{
				comment.put("uploads", new JSONArray(request.getAttachments()));
			}
			JSONObject ticket = new JSONObject().put("subject", request.getSubject()).put("comment", comment)
					.put("custom_fields", customFields).putOpt("ticket_form_id", request.getTicketFormId());
			if (request.getTags() != null)
			{
				ticket.put("tags", new JSONArray(request.getTags()));
			}
			if (request.getMetadata() != null)
			{
				ticket.put("metadata", new JSONObject(request.getMetadata()));
			}
			body = new JSONObject().put("request", ticket);
		}
		catch (JSONException e)
		{
			callback.onError(ZendeskRestClient.error(String.valueOf(e)));
			return;
		}
		client.send("POST", "requests.json", true, ZendeskRestClient.JSON, body.toString().getBytes(StandardCharsets.UTF_8), new Relay<CreateRequest>(callback)
		{
			@Override
			public void onSuccess(JSONObject result)
			{
				JSONObject created = result.optJSONObject("request");
				request.setId(created == null ? null : created.optString("id", null));
				callback.onSuccess(request);
			}
		});
	}

	public void getAllRequests(final ZendeskCallback<List<Request>> callback)
	{
		client.send("GET", "requests.json", true, null, null, new Relay<List<Request>>(callback)
		{
			@Override
			public void onSuccess(JSONObject result)
			{
				List<Request> requests = new ArrayList<>();
				JSONArray list = result.optJSONArray("requests");
				for (int i = 0; list != null && i < list.length(); i++)
				{
					requests.add(new Request(list.optJSONObject(i)));
				}
				callback.onSuccess(requests);
			}
		});
	}
}
