/*
 * Runs SMS registration validation as a started, unbound service. Each start configures the shared
 * helper with a 120000 ms wait and no event listener, then begins polling. Destroying the service
 * cancels and discards that helper.
 */
package pt.rocket.view.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.akquinet.android.androlog.Log;

import pt.rocket.view.services.helpers.SMSValitionsHelper;

public class UserValidationService extends Service {

	@Override
	public void onDestroy() {
		Log.d("UserValidationService", " UserValidationService - ON DESTROY");
		super.onDestroy();
		SMSValitionsHelper.INSTANCE().cancel();
		SMSValitionsHelper.INSTANCE().terminate();
	}

	private boolean mSkippedValidation = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// A sticky restart can deliver a null intent; the flag then keeps whatever value it had
		// before.
		if (intent != null) {
			if (null != intent.getExtras()) {
			    mSkippedValidation = intent.getExtras().getBoolean("validation_skipped", false);
			}
		}
		SMSValitionsHelper.INSTANCE().initialize(this.getApplicationContext(), 120000, mSkippedValidation);
		SMSValitionsHelper.INSTANCE().setSMSValidationEvents(null);
		SMSValitionsHelper.INSTANCE().preformUserValidation(false, null);
		return START_STICKY;
	}
	
}
