// Stand-in for the help-desk SDK's (Zendesk) anonymous identity: a user known by this device, with an optional
// name and e-mail.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity
{
	private final String name;
	private final String email;

	private AnonymousIdentity(String name, String email)
	{
		this.name = name;
		this.email = email;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getEmail()
	{
		return email;
	}

	public static class Builder
	{
		private String name;
		private String email;

		public Builder withNameIdentifier(String name)
		{
			this.name = name;
			return this;
		}

		public Builder withEmailIdentifier(String email)
		{
			this.email = email;
			return this;
		}

		public AnonymousIdentity build()
		{
			return new AnonymousIdentity(name, email);
		}
	}
}
