/*
 * Starts the background timer service when the device finishes booting, flagging the intent so the
 * service can tell it was launched on boot; any other broadcast is only logged.
 */
package dk.prilemex.geotimer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GeoTimerServiceManager extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			ComponentName comp 
				= new ComponentName(context.getPackageName(), GeoTimerService.class.getName());
			ComponentName service
				= context.startService(new Intent().setComponent(comp).
						putExtra(GeoTimerService.INTENT_EXTRAS_ON_BOOT, true));
			// A null result means the service could not be found; the failure is only logged, not
			// retried.
			if (service == null) {
				Log.e("GeoTimer","Could not start service "+comp.toString());
			}
		}
		else {
			Log.e("GeoTimer","Received unexpected intent "+intent.toString());
		}
	}
}
