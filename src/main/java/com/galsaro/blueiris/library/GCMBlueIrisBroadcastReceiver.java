/*
 * Base GCM receiver that names GCMIntentService as the service handling delivered messages.
 */
package com.galsaro.blueiris.library;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMBlueIrisBroadcastReceiver extends GCMBroadcastReceiver
{
	@Override
	protected String getGCMIntentServiceClassName(Context context) 
	{
		return "com.galsaro.blueiris.library.GCMIntentService";
	}
}
