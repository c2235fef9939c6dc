// Stand-in for the Upsight SDK's session information (com.upsight.android.analytics.session.UpsightSessionInfo),
// handed to the session callbacks; the app reads none of it.
package com.upsight.android.analytics.session;

public class UpsightSessionInfo
{
}
