/*
 * Forwards each received broadcast to the Adjust, Google Tag Manager and Ad4Screen referrer
 * receivers in turn.
 */
package pt.rocket.view.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ad4screen.sdk.ReferrerHandler;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.tagmanager.InstallReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    // A new instance of each receiver is created for every broadcast.
	    new AdjustReferrerReceiver().onReceive(context, intent);
	    new InstallReferrerReceiver().onReceive(context, intent);
	    new ReferrerHandler().onReceive(context, intent);
	}
}
