/*
 * Runs every job against whichever app package the concrete subclass sits in, since type, create
 * and call resolve classes and methods by simple name at run time. Each test drives the
 * Robolectric application through broadcasts, the shadow alarm, notification, activity and
 * vibrator managers, then checks SharedPreferences, scheduled alarms, posted notifications or
 * lines the UnityLog rule captured from standard output. Public static timer fields of
 * AlarmManagerService are set and read by reflection, so the test thread and the service's own
 * work share them. runServiceUntil creates the service, polls a condition and destroys it, and
 * @After destroys any service an assertion left running.
 */
package com.fenrotor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotification;

/**
 * The jobs of shared/JOBS.md, a test each by its number, with the branches they rest on. A subclass
 * in each app's package runs them as that app; they reach its classes by name, as Unity does.
 */
@RunWith(AppRunner.class)
public abstract class AppJobs {

	// the keys under which AlarmManagerService keeps its state in the default SharedPreferences
	private static final String RECEIVE_ITEM = "demonghunter_ReceiveItem", COUNT = "demonghunter_count";
	private static final String AD_POSSIBLE_ON = "demonghunter_ad_PossibleOn", AD_COUNT = "demonghunter_ad_count";
	private static final String AD2_POSSIBLE_ON = "demonghunter_ad2_PossibleOn", AD2_COUNT = "demonghunter_ad2_count";
	private static final String AD3_POSSIBLE_ON = "demonghunter_ad3_PossibleOn", AD3_COUNT = "demonghunter_ad3_count";
	private static final String ON_ALARM = "demonghunter_OnAlarm", PACKAGE = "demonghunter_package";
	private static final String TITLE = "demonghunter_title", MESSAGE = "demonghunter_message";
	/**
	 * Public static int fields of AlarmManagerService, in the order setRemaining takes its
	 * arguments and the order job 11 expects after the first number in the reported line.
	 */
	private static final String[] REMAINING = { "m_iReceiveItem", "m_iAdPossibleOn", "m_iAd2PossibleOn", "m_iAd3PossibleOn" };

	/**
	 * JUnit needs a public field for a rule; its before and after wrap every test, so each test's
	 * output is captured separately.
	 */
	@Rule
	public UnityLog unity = new UnityLog();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The shadow records alarms instead of waiting for their time, which lets fireAlarm trigger
	 * one at once and job 4 read its trigger time.
	 */
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	/**
	 * getClass() already gives the concrete subclass while fields are initialised, so these
	 * resolve in the app's package; a missing class makes the test's construction throw, which is
	 * why the constructor declares Exception.
	 */
	private final Class<?> serviceClass = type("AlarmManagerService");
	private final String mainActivity = type("MainActivity").getName();
	private final Object receiver = create("AlarmManagerBroadcastReceiver");
	private ServiceController<? extends Service> service;

	protected AppJobs() throws Exception {
	}

	@After
	public void destroyService() {
		if (service != null)
			service.destroy();
	}

	/**
	 * For com.fenrotor.dungeonbreakers.JobsTest, "AlarmManagerService" becomes
	 * com.fenrotor.dungeonbreakers.AlarmManagerService.
	 */
	private Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(getClass().getPackage().getName() + "." + name);
	}

	/**
	 * The class needs a public no-argument constructor, else getConstructor throws
	 * NoSuchMethodException.
	 */
	private Object create(String name) throws Exception {
		return type(name).getConstructor().newInstance();
	}

	/** Calls a public method of the app's object, or a static one of its class. */
	private Object call(Object target, String method, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		// Overloads are not told apart: whichever public method of that name getMethods lists
		// first is invoked, and boxed arguments such as 1000L are unboxed to its primitive
		// parameters.
		for (Method m : type.getMethods())
			if (m.getName().equals(method))
				return m.invoke(target, args);
		throw new NoSuchMethodException(method);
	}

	private void setRemaining(int... seconds) throws Exception {
		// Needs one value per REMAINING name; setInt with a null target works only because the
		// fields are static.
		for (int i = 0; i < REMAINING.length; i++)
			serviceClass.getField(REMAINING[i]).setInt(null, seconds[i]);
	}

	private void deliver(Intent intent) {
		app.sendBroadcast(intent);
		// Broadcast delivery is queued on the main looper; idling it runs the receivers before the
		// test reads their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String startedService() {
		// Takes the next queued startService intent off the shadow's queue, so each call reads a
		// later one.
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	private void fireAlarm(int requestCode) throws Exception {
		// The request code travels to the alarm's intent as iRequestCode; the job 6 tests then
		// look the notification up under that same number.
		call(receiver, "setOnetimeTimer", app, "Title", "Message", 1000L, requestCode);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Firing sends the alarm's PendingIntent, and the idle runs the receiver before the caller
		// checks notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification(int id) {
		// Gives null when nothing was posted under that id, which the job 6 and job 8 tests rely
		// on.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
	}

	private String opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	private void runServiceUntil(Callable<Boolean> condition) throws Exception {
		// create() runs onCreate only; the condition is then polled from the test thread, so it
		// sees only what the service publishes in prefs, static fields or the notification
		// manager.
		service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create();
		assertTrue(UnityLog.poll(condition));
		service.destroy();
		service = null;
	}

	@Test
	public void job1_startRunsServiceAndReportsToUnity() throws Exception {
		// setup() runs the activity up to resumed, so its onCreate has already started the service
		// and the check-time thread; the regex accepts any message after onCheckTime.
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(type("MainActivity").asSubclass(Activity.class)).setup();
		assertEquals(serviceClass.getName(), startedService());
		assertTrue(unity.await("AndroidManager\\.onCheckTime .*"));
		activity.destroy();
	}

	@Test
	public void job2_bootStartsService() {
		// No receiver is named, so delivery reaches whatever receiver the app's manifest registers
		// for boot.
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(serviceClass.getName(), startedService());
	}

	@Test
	public void job3_referrerIsStoredAndReplaced_noneLeavesIt() {
		// Two referrers in a row show the later replaces the earlier; a third without the extra
		// must leave "second" in place.
		deliver(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "first"));
		deliver(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "second"));
		assertEquals("second", pref.getString("LINK_EVENT_PARENT_UID", null));
		deliver(new Intent("com.android.vending.INSTALL_REFERRER"));
		assertEquals("second", pref.getString("LINK_EVENT_PARENT_UID", null));
	}

	@Test
	public void job4_oneTimeAlarmIsScheduled() throws Exception {
		// The trigger is bracketed by clock readings around the call: taken at time t, it must lie
		// between before + 60000 and the later reading + 60000.
		long before = System.currentTimeMillis();
		call(receiver, "setOnetimeTimer", app, "Title", "Message", 60000L, 7);
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 60000);
		assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("Title", intent.getStringExtra("strTitle"));
		assertEquals("Message", intent.getStringExtra("strMessage"));
		assertEquals(7, intent.getIntExtra("iRequestCode", 0));
	}

	@Test
	public void job5_cancelledAlarmIsNoLongerScheduled() throws Exception {
		call(receiver, "setOnetimeTimer", app, "Title", "Message", 60000L, 7);
		call(receiver, "setOnetimeTimer", app, "Title", "Message", 60000L, 8);
		// Cancelling code 7 must leave exactly the alarm whose saved intent carries 8, so the
		// request code keeps the two PendingIntents apart.
		call(receiver, "CancelAlarm", app, 7);
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(8, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("iRequestCode", 0));
	}

	@Test
	public void job6_alarmPostsNotificationAndVibrates() throws Exception {
		// One fired alarm must give a notification with id 7 using the texts as title, body, big
		// text and ticker, the app's icon, auto-cancel, a tap that opens MainActivity, and a 300
		// ms vibration.
		fireAlarm(7);
		Notification notification = notification(7);
		ShadowNotification shadow = shadowOf(notification);
		assertEquals("Title", shadow.getContentTitle().toString());
		assertEquals("Message", shadow.getContentText().toString());
		assertEquals("Message", shadow.getBigText().toString());
		assertEquals("Message", notification.tickerText.toString());
		assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(mainActivity, opens(notification));
		assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void job6_silentRingerDoesNotVibrate() throws Exception {
		// Only the ringer mode differs from the test above: the notification still posts, but the
		// vibrator records 0 ms.
		app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		fireAlarm(7);
		assertNotNull(notification(7));
		assertEquals(0, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void job6_requestCode0IsSkippedWhileGameIsOnTop() throws Exception {
		// With MainActivity as the top task, an alarm with request code 0 posts nothing; once the
		// task list is emptied, the same alarm posts under id 0.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, mainActivity);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		fireAlarm(0);
		assertNull(notification(0));
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
		fireAlarm(0);
		assertNotNull(notification(0));
	}

	@Test
	public void job7_countsRiseToFullTurnFlagsOnAndStop() throws Exception {
		// Each count starts two short of its full value (10798 of 10800, 418 of 420, 43198 of
		// 43200), so the service must bring all four to full and set every flag.
		pref.edit().putBoolean(RECEIVE_ITEM, false).putInt(COUNT, 10798)
				.putBoolean(AD_POSSIBLE_ON, false).putInt(AD_COUNT, 418)
				.putBoolean(AD2_POSSIBLE_ON, false).putInt(AD2_COUNT, 418)
				.putBoolean(AD3_POSSIBLE_ON, false).putInt(AD3_COUNT, 43198).commit();
		// The poll below ends only once the service has overwritten all four with 0.
		setRemaining(-1, -1, -1, -1);
		runServiceUntil(() -> {
			for (String field : REMAINING)
				if (serviceClass.getField(field).getInt(null) != 0)
					return false;
			return true;
		});
		assertEquals(10800, pref.getInt(COUNT, 0));
		assertEquals(420, pref.getInt(AD_COUNT, 0));
		assertEquals(420, pref.getInt(AD2_COUNT, 0));
		assertEquals(43200, pref.getInt(AD3_COUNT, 0));
		for (String flag : new String[] { RECEIVE_ITEM, AD_POSSIBLE_ON, AD2_POSSIBLE_ON, AD3_POSSIBLE_ON })
			assertTrue(flag, pref.getBoolean(flag, false));
		for (String flag : new String[] { "m_bReceiveItem", "m_bAdPossibleOn", "m_bAd2PossibleOn", "m_bAd3PossibleOn" })
			assertTrue(flag, serviceClass.getField(flag).getBoolean(null));
	}

	@Test
	public void job8_fullRewardPostsStoredNotification() throws Exception {
		// The stored title, message and activity must reappear on the notification the service
		// posts under id 0 after it takes the count from 10799 to 10800.
		call(serviceClass, "RequestAlarm", app, mainActivity, "Reward", "Ready", true);
		pref.edit().putInt(COUNT, 10799).commit();
		runServiceUntil(() -> notification(0) != null);
		assertEquals("Reward", shadowOf(notification(0)).getContentTitle().toString());
		assertEquals("Ready", shadowOf(notification(0)).getContentText().toString());
		assertEquals(app.getApplicationInfo().icon, notification(0).getSmallIcon().getResId());
		assertEquals(mainActivity, opens(notification(0)));
	}

	@Test
	public void job8_noRewardNotificationWhenAlarmIsOff() throws Exception {
		call(serviceClass, "RequestAlarm", app, mainActivity, "Reward", "Ready", false);
		pref.edit().putInt(COUNT, 10799).commit();
		// With the alarm off there is no notification to wait for, so the poll waits for the count
		// to reach 10800, after which one would have posted.
		runServiceUntil(() -> pref.getInt(COUNT, 0) == 10800);
		assertNull(notification(0));
	}

	@Test
	public void job9_requestAdRestartsEachCooldown() throws Exception {
		// All three ad cooldowns start full and available; each RequestAd call must clear its own
		// flag and zero its own count.
		pref.edit().putBoolean(AD_POSSIBLE_ON, true).putInt(AD_COUNT, 420)
				.putBoolean(AD2_POSSIBLE_ON, true).putInt(AD2_COUNT, 420)
				.putBoolean(AD3_POSSIBLE_ON, true).putInt(AD3_COUNT, 43200).commit();
		call(serviceClass, "RequestAd", app);
		call(serviceClass, "RequestAd2", app);
		call(serviceClass, "RequestAd3", app);
		for (String flag : new String[] { AD_POSSIBLE_ON, AD2_POSSIBLE_ON, AD3_POSSIBLE_ON })
			assertFalse(flag, pref.getBoolean(flag, true));
		for (String count : new String[] { AD_COUNT, AD2_COUNT, AD3_COUNT })
			assertEquals(count, 0, pref.getInt(count, -1));
	}

	@Test
	public void job10_claimRestartsRewardAndStoresAlarm() throws Exception {
		// Starting from a full reward with the alarm flag set, RequestAlarm with false must
		// restart the count, clear both flags and store the three strings as given.
		pref.edit().putBoolean(RECEIVE_ITEM, true).putInt(COUNT, 10800).putBoolean(ON_ALARM, true).commit();
		call(serviceClass, "RequestAlarm", app, "game.Activity", "Reward", "Ready", false);
		assertFalse(pref.getBoolean(RECEIVE_ITEM, true));
		assertEquals(0, pref.getInt(COUNT, -1));
		assertFalse(pref.getBoolean(ON_ALARM, true));
		assertEquals("game.Activity", pref.getString(PACKAGE, null));
		assertEquals("Reward", pref.getString(TITLE, null));
		assertEquals("Ready", pref.getString(MESSAGE, null));
	}

	@Test
	public void job11_checkTimeReportsTimersUntilDisabled() throws Exception {
		// Distinct values make the order visible: the line must hold twelve digits, then the four
		// fields in REMAINING order, separated by "|".
		setRemaining(11, 22, 33, 44);
		Thread thread = (Thread) create("CheckTimeThread");
		thread.start();
		assertTrue(unity.await("AndroidManager\\.onCheckTime \\d{12}\\|11\\|22\\|33\\|44"));
		// Enable(false) must let the thread finish within the 3-second join; isAlive being false
		// shows its run returned.
		call(thread, "Enable", false);
		thread.join(3000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void job12_licenceVerdictsReachUnity() throws Exception {
		LicenseCheckerCallback callback = (LicenseCheckerCallback) create("MyLicenseCheckerCallback");
		// A distinct number for each verdict lets each expected line show both the verdict's name
		// and the argument passed through.
		callback.allow(1);
		callback.dontAllow(2);
		callback.applicationError(3);
		assertTrue(unity.await("AndroidManager\\.onCheckLVL allow:1"));
		assertTrue(unity.await("AndroidManager\\.onCheckLVL dontAllow:2"));
		assertTrue(unity.await("AndroidManager\\.onCheckLVL applicationError:3"));
	}
}
