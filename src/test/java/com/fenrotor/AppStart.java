/*
 * Steps run in a fixed order: the boot broadcast, a service built from the intent that broadcast
 * queued, the launcher activity, then RequestAlarm and RequestAd called by reflection. A fixed
 * three-second sleep lets the app's threads print before the activity and then the service are
 * destroyed.
 */
package com.fenrotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start of an app on the Robolectric host, not a test: a subclass StartApp in the app's package
 * runs it. It plays Android's part (boot, the service the receiver asked for, the launcher activity)
 * and Unity's (claim the reward, restart the first ad, called by name as Unity does) for about three
 * seconds, while the Unity stand-in prints what the game would receive.
 */
@RunWith(AppRunner.class)
public abstract class AppStart {

	@Test
	public void run() throws Exception {
		String appPackage = getClass().getPackage().getName();
		Class<? extends Service> serviceClass = Class.forName(appPackage + ".AlarmManagerService").asSubclass(Service.class);
		Class<? extends Activity> mainActivity = Class.forName(appPackage + ".MainActivity").asSubclass(Activity.class);
		Application app = RuntimeEnvironment.getApplication();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Must follow the idle, because delivering the boot broadcast is what queues this intent;
		// the service is built with that same intent.
		ServiceController<? extends Service> service = Robolectric
				.buildService(serviceClass, shadowOf(app).getNextStartedService()).create();
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(mainActivity).setup();

		// getMethod names exact parameter types, so a changed signature fails here with
		// NoSuchMethodException rather than at invoke.
		serviceClass.getMethod("RequestAlarm", Context.class, String.class, String.class, String.class, boolean.class)
				.invoke(null, app, mainActivity.getName(), "Reward", "Your reward is ready", true);
		serviceClass.getMethod("RequestAd", Context.class).invoke(null, app);
		// A sleep, not a poll: there is no condition to await, only output the threads print
		// meanwhile.
		Thread.sleep(3000);

		// The activity goes first, so its onDestroy disables the check-time thread before the
		// service is destroyed.
		activity.destroy();
		service.destroy();
	}
}
