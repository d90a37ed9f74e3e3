package dk.prilemex.geotimer;

import android.app.Notification;
import android.app.Service;

public abstract class ForegroundService extends Service {

	/**
	 * Places the service in the "foreground", showing the given
	 * notification while it runs there.
	 */
	protected void startForegroundCompat(int id, Notification notification) {
		startForeground(id, notification);
	}

	/**
	 * Takes the service out of the "foreground" and removes its notification.
	 */
	protected void stopForegroundCompat(int id) {
		stopForeground(true);
	}
}
