// Stand-in for the help-desk SDK's (Zendesk) mobile settings: what the help desk allows this app (attachments and
// their size, the tags and ticket form of new tickets); safe to read when the settings were never fetched.
package com.zendesk.sdk.model.settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SafeMobileSettings
{
	private final JSONObject settings;

	public SafeMobileSettings(JSONObject settings)
	{
		this.settings = settings == null ? new JSONObject() : settings;
	}

	public boolean isAttachmentsEnabled()
	{
		return settings.optBoolean("attachments_enabled", false);
	}

	public long getMaxAttachmentSize()
	{
		return settings.optLong("max_attachment_size", 0L);
	}

	public List<String> getContactZendeskTags()
	{
		List<String> tags = new ArrayList<>();
		JSONArray array = settings.optJSONArray("contact_zendesk_tags");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			tags.add(array.optString(i));
		}
		return tags;
	}

	public Long getTicketFormId()
	{
		return settings.has("ticket_form_id") ? settings.optLong("ticket_form_id") : null;
	}
}
