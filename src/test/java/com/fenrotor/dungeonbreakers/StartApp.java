package com.fenrotor.dungeonbreakers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenrotor.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start of this app on the Robolectric host, not a test: plays Android's part (boot, the service
 * the receiver asked for, the launcher activity) and Unity's (claim the reward, restart the first ad)
 * for about three seconds, while the Unity stand-in prints what the game would receive.
 */
@RunWith(AppRunner.class)
public class StartApp {

	@Test
	public void run() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<AlarmManagerService> service = Robolectric
				.buildService(AlarmManagerService.class, shadowOf(app).getNextStartedService()).create();
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();

		AlarmManagerService.RequestAlarm(app, MainActivity.class.getName(), "Dungeon Breaker! Heroes", "Your reward is ready", true);
		AlarmManagerService.RequestAd(app);
		Thread.sleep(3000);

		activity.destroy();
		service.destroy();
	}
}
