// Stand-in for the help-desk SDK's (Zendesk) device info: the device facts sent with a ticket as its metadata.
package com.zendesk.sdk.network.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo
{
	private final Context context;

	public DeviceInfo(Context context)
	{
		this.context = context;
	}

	public Map<String, String> getDeviceInfoAsMapForMetaData()
	{
		Map<String, String> info = new HashMap<>();
		info.put("device_os", Build.VERSION.RELEASE);
		info.put("device_api", String.valueOf(Build.VERSION.SDK_INT));
		info.put("device_model", Build.MODEL);
		info.put("device_manufacturer", Build.MANUFACTURER);
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null)
		{
			ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
			manager.getMemoryInfo(memory);
			info.put("device_total_memory", String.valueOf(memory.totalMem / (1024 * 1024)));
			info.put("device_used_memory", String.valueOf((memory.totalMem - memory.availMem) / (1024 * 1024)));
			info.put("device_low_memory", String.valueOf(memory.lowMemory));
		}
		return info;
	}
}
