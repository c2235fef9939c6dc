// Stand-in for the help-desk SDK's (Zendesk) new ticket: what the contact form sends, and the id the help desk gives it.
package com.zendesk.sdk.model.request;

import java.util.List;
import java.util.Map;

public class CreateRequest
{
	private String id;
	private String subject;
	private String description;
	private List<CustomField> customFields;
	private Long ticketFormId;
	private Map<String, String> metadata;
	private List<String> tags;
	private List<String> attachments;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<CustomField> getCustomFields()
	{
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields)
	{
		this.customFields = customFields;
	}

	public Long getTicketFormId()
	{
		return ticketFormId;
	}

	public void setTicketFormId(Long ticketFormId)
	{
		this.ticketFormId = ticketFormId;
	}

	public Map<String, String> getMetadata()
	{
		return metadata;
	}

	public void setMetadata(Map<String, String> metadata)
	{
		this.metadata = metadata;
	}

	public List<String> getTags()
	{
		return tags;
	}

	public void setTags(List<String> tags)
	{
		this.tags = tags;
	}

	public List<String> getAttachments()
	{
		return attachments;
	}

	public void setAttachments(List<String> attachments)
	{
		this.attachments = attachments;
	}
}
