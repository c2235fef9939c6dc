// Stand-in for the Upsight SDK's session context type (com.upsight.android.analytics.provider.UpsightSessionContext).
package com.upsight.android.analytics.provider;

public interface UpsightSessionContext
{
}
