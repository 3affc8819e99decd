/*
 * Runs a background thread that ticks about once a second and advances four countdowns kept in
 * default shared preferences: an item timer and three ad timers. On each tick a stored count rises
 * by one until it reaches its limit, and then the matching ready flag is set. When the item timer
 * completes it may post a notification. The static Request methods reset a timer to count 0 with
 * its flag false. The public static fields mirror remaining ticks and flags for other classes to
 * read. Because counts live in preferences, progress survives a restart of the service, but it
 * only advances while the thread runs.
 */
package com.fenrotor.dungeonbreakers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class AlarmManagerService extends Service implements Runnable {

	/**
	 * Preference keys; these string values are the stored names, so changing one makes existing
	 * saved progress unreachable.
	 */
	static final String PACKAGE = "demonghunter_package";
	static final String MESSAGE = "demonghunter_message";
	static final String TITLE = "demonghunter_title";

	static final String ON_ALARM = "demonghunter_OnAlarm";

	static final String RECEIVE_ITEM = "demonghunter_ReceiveItem";
	static final String COUNT = "demonghunter_count";
	static final String MAX_COUNT = "demonghunter_max_count";

	static final String AD_POSSIBLE_ON = "demonghunter_ad_PossibleOn";
	static final String AD_COUNT = "demonghunter_ad_count";
	static final String AD_MAX_COUNT = "demonghunter_ad_max_count";
	static final String AD2_POSSIBLE_ON = "demonghunter_ad2_PossibleOn";
	static final String AD2_COUNT = "demonghunter_ad2_count";
	static final String AD2_MAX_COUNT = "demonghunter_ad2_max_count";
	static final String AD3_POSSIBLE_ON = "demonghunter_ad3_PossibleOn";
	static final String AD3_COUNT = "demonghunter_ad3_count";
	static final String AD3_MAX_COUNT = "demonghunter_ad3_max_count";
	/**
	 * Limits in one-second ticks: 10800 (three hours), 420 (seven minutes), 420 and 43200 (twelve
	 * hours).
	 */
	static final int RECEIVE_ITEM_COUNT = 3 * 60 * 60;
	static final int AD_POSSIBLE_ON_COUNT = 7 * 60;
	static final int AD2_POSSIBLE_ON_COUNT = 7 * 60;
	static final int AD3_POSSIBLE_ON_COUNT = 12 * 60 * 60;

	/**
	 * Refreshed on each tick by callAutoPlay. Each m_i value is the remaining ticks, computed
	 * before the increment: a stored count of 10799 gives m_iReceiveItem 1 while the count becomes
	 * 10800, and the next tick gives 0.
	 */
	public static boolean m_bReceiveItem = true;
	public static int m_iReceiveItem = RECEIVE_ITEM_COUNT;
	public static boolean m_bAdPossibleOn = true;
	public static int m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT;
	public static boolean m_bAd2PossibleOn = true;
	public static int m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT;
	public static boolean m_bAd3PossibleOn = true;
	public static int m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT;

	Thread m_thread;
	/**
	 * volatile so the loop thread sees the false written by stopService without locking.
	 */
	volatile boolean m_bRun;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		m_thread = null;

		// onCreate runs once per service instance, and the null check in startService keeps it to
		// one worker thread.
		startService();
	}

	@Override
	public void onDestroy() {
		// Blocks until the loop sees m_bRun false, which can take up to one sleep plus the current
		// tick.
		stopService();

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void run() {
		while (m_bRun) {
			try {
				// An interrupted sleep is only logged, and the tick still runs at once.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The static synchronized Request methods lock the same class monitor, so a reset
			// cannot land between a tick's read and its write of the same count.
			synchronized (AlarmManagerService.class) {
				callAutoPlay();
			}
		}
	}

	private void startService() {
		if (m_thread == null) {
			m_bRun = true;

			m_thread = new Thread(this);
			m_thread.start();
		}
	}

	private void stopService() {
		m_bRun = false;

		try {
			m_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		m_thread = null;
	}

	private void callAutoPlay() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		// The item flag key doubles as a first-run marker. If it is absent, all four timers are
		// seeded as already complete (flag true, count at limit), so nothing counts down until a
		// Request method resets it.
		if (!preferences.contains(RECEIVE_ITEM)) {
			editor.putBoolean(RECEIVE_ITEM, true);
			editor.putInt(COUNT, RECEIVE_ITEM_COUNT);
			
			editor.putBoolean(AD_POSSIBLE_ON, true);
			editor.putInt(AD_COUNT, AD_POSSIBLE_ON_COUNT);
			
			editor.putBoolean(AD2_POSSIBLE_ON, true);
			editor.putInt(AD2_COUNT, AD2_POSSIBLE_ON_COUNT);
			
			editor.putBoolean(AD3_POSSIBLE_ON, true);
			editor.putInt(AD3_COUNT, AD3_POSSIBLE_ON_COUNT);
			
			editor.commit();
		}

		// Item
		m_bReceiveItem = preferences.getBoolean(RECEIVE_ITEM, false);
		int iReceiveCount = preferences.getInt(COUNT, 0);
		m_iReceiveItem = RECEIVE_ITEM_COUNT - iReceiveCount;
		// Once the count reaches the limit this block is skipped, so the flag is set and the
		// notification fires only on the tick that crosses it, for example from 10799 to 10800.
		if (iReceiveCount < RECEIVE_ITEM_COUNT) {
			iReceiveCount++;
			editor.remove(COUNT);
			editor.putInt(COUNT, iReceiveCount);
			editor.commit();

			if (RECEIVE_ITEM_COUNT <= iReceiveCount) {
				m_bReceiveItem = true;
				editor.remove(RECEIVE_ITEM);
				editor.putBoolean(RECEIVE_ITEM, m_bReceiveItem);
				editor.commit();

				// Notification
				boolean bOnAlarm = preferences.getBoolean(ON_ALARM, true);
				// bOnAlarm was read with a default of true, so notification stays on until
				// RequestAlarm stores false.
				if (bOnAlarm) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
					wl.acquire();
					// The activity class, title and message come from what RequestAlarm stored,
					// falling back to this package's MainActivity and fixed text.
					SetNotification(this, preferences.getString(PACKAGE, this.getPackageName() + ".MainActivity"), preferences.getString(TITLE, "Demong Hunter"), preferences.getString(MESSAGE, "Demong Hunter"));
					wl.release();
				}
			}
		}
		
		// AD
		m_bAdPossibleOn = preferences.getBoolean(AD_POSSIBLE_ON, false);
		// The three ad timers repeat the item pattern, without a notification.
		int iAdCount = preferences.getInt(AD_COUNT, 0);
		m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT - iAdCount;
		if (iAdCount < AD_POSSIBLE_ON_COUNT) {
			iAdCount++;
			editor.remove(AD_COUNT);
			editor.putInt(AD_COUNT, iAdCount);
			editor.commit();

			if (AD_POSSIBLE_ON_COUNT <= iAdCount) {
				m_bAdPossibleOn = true;
				editor.remove(AD_POSSIBLE_ON);
				editor.putBoolean(AD_POSSIBLE_ON, m_bAdPossibleOn);
				editor.commit();
			}
		}
		
		// AD2
		m_bAd2PossibleOn = preferences.getBoolean(AD2_POSSIBLE_ON, false);
		int iAd2Count = preferences.getInt(AD2_COUNT, 0);
		m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT - iAd2Count;
		if (iAd2Count < AD2_POSSIBLE_ON_COUNT) {
			iAd2Count++;
			editor.remove(AD2_COUNT);
			editor.putInt(AD2_COUNT, iAd2Count);
			editor.commit();

			if (AD2_POSSIBLE_ON_COUNT <= iAd2Count) {
				m_bAd2PossibleOn = true;
				editor.remove(AD2_POSSIBLE_ON);
				editor.putBoolean(AD2_POSSIBLE_ON, m_bAd2PossibleOn);
				editor.commit();
			}
		}	
		
		// AD3
		m_bAd3PossibleOn = preferences.getBoolean(AD3_POSSIBLE_ON, false);
		int iAd3Count = preferences.getInt(AD3_COUNT, 0);
		m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT - iAd3Count;
		if (iAd3Count < AD3_POSSIBLE_ON_COUNT) {
			iAd3Count++;
			editor.remove(AD3_COUNT);
			editor.putInt(AD3_COUNT, iAd3Count);
			editor.commit();

			if (AD3_POSSIBLE_ON_COUNT <= iAd3Count) {
				m_bAd3PossibleOn = true;
				editor.remove(AD3_POSSIBLE_ON);
				editor.putBoolean(AD3_POSSIBLE_ON, m_bAd3PossibleOn);
				editor.commit();
			}
		}
	}

	/**
	 * Starts the first ad cooldown: with the flag false and the count 0, the service sets the flag
	 * again 420 ticks later.
	 */
	public static synchronized void RequestAd(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.remove(AD_POSSIBLE_ON);
		editor.putBoolean(AD_POSSIBLE_ON, false);
		editor.remove(AD_COUNT);
		editor.putInt(AD_COUNT, 0);
		
		editor.commit();
	}
	
	/**
	 * Same reset for the second ad timer, ready again after 420 ticks.
	 */
	public static synchronized void RequestAd2(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.remove(AD2_POSSIBLE_ON);
		editor.putBoolean(AD2_POSSIBLE_ON, false);
		editor.remove(AD2_COUNT);
		editor.putInt(AD2_COUNT, 0);
		
		editor.commit();
	}
	
	/**
	 * Same reset for the third ad timer, ready again after 43200 ticks.
	 */
	public static synchronized void RequestAd3(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.remove(AD3_POSSIBLE_ON);
		editor.putBoolean(AD3_POSSIBLE_ON, false);
		editor.remove(AD3_COUNT);
		editor.putInt(AD3_COUNT, 0);
		
		editor.commit();
	}

	/**
	 * Restarts the item countdown from 0 and stores the settings used when it completes.
	 * strPackage must be a fully qualified activity class name, because SetNotification loads it
	 * with Class.forName. Each value is committed before the next is written.
	 */
	public static synchronized void RequestAlarm(Context context, String strPackage, String strTitle, String strMessage,
			boolean bOnAlarm) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		editor.remove(RECEIVE_ITEM);
		editor.putBoolean(RECEIVE_ITEM, false);
		editor.remove(COUNT);
		editor.putInt(COUNT, 0);
		editor.commit();

		editor.remove(ON_ALARM);
		editor.putBoolean(ON_ALARM, bOnAlarm);
		editor.commit();

		if (preferences.getString(PACKAGE, null) != null) {
			editor.remove(PACKAGE);
		}
		editor.putString(PACKAGE, strPackage);
		editor.commit();

		if (preferences.getString(TITLE, null) != null) {
			editor.remove(TITLE);
		}
		editor.putString(TITLE, strTitle);
		editor.commit();

		if (preferences.getString(MESSAGE, null) != null) {
			editor.remove(MESSAGE);
		}
		editor.putString(MESSAGE, strMessage);
		editor.commit();
	}

	/**
	 * Uses the same vibrate-then-notify steps as the receiver but always uses notification id 0,
	 * so each completion replaces the previous notification. An unknown class name only prints a
	 * stack trace.
	 */
	private void SetNotification(Context context, String strPackage, String title, String msg) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean bVibrate = false;

		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_NORMAL:
			bVibrate = true;
			break;
		case AudioManager.RINGER_MODE_SILENT:
			bVibrate = false;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			bVibrate = true;
			break;
		}
		if (bVibrate) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);
		}

		try {

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Class.forName(strPackage)),
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(msg);
			bigTextStyle.setBigContentTitle(title);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setAutoCancel(true)
					.setSmallIcon(R.drawable.app_icon).setContentTitle(title).setContentText(msg).setStyle(bigTextStyle)
					.setTicker(msg).setContentIntent(contentIntent);

			Notification notification = mBuilder.build();
			notificationManager.notify(0, notification);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
