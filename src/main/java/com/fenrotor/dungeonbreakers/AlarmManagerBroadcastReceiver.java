/*
 * Handles three kinds of broadcast: after boot it starts AlarmManagerService, on an install
 * referrer broadcast it stores the referrer string in default shared preferences, and for any
 * other intent (normally the one-shot alarm built by setOnetimeTimer) it posts a notification.
 * setOnetimeTimer and CancelAlarm build their PendingIntent the same way, with this receiver as
 * target and the request code as the PendingIntent request code. That lets CancelAlarm with the
 * same code match an alarm set earlier. The request code is also used as the notification id.
 */
package com.fenrotor.dungeonbreakers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	public static final String TITLE = "title";
	public static final String MESSAGE = "message";

	private ComponentName mAlarmManagerService;

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			try {
				// Any exception from starting the service is caught and ignored, so boot handling
				// never throws out of onReceive.
				mAlarmManagerService = context.startService(new Intent(context, AlarmManagerService.class));
			} catch (Exception ex) {

			}
		} else if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			if (preferences.getString("LINK_EVENT_PARENT_UID", "") != null) {
				editor.remove("LINK_EVENT_PARENT_UID");
			}
			// The stored referrer always replaces the earlier one, and commit writes synchronously
			// before the receiver returns.
			editor.putString("LINK_EVENT_PARENT_UID", referrer);
			editor.commit();
		} else {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the notification is built; it is
			// released on both return paths below.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
			wl.acquire();

			String strTitle = "Dungeon Breaker! Heroes";
			String strMessage = "Dungeon Breaker! Heroes";
			int iRequestCode = 0;
			// Without extras the default title and message are used with request code 0; if a
			// bundle exists but lacks a key, getString gives null and getInt gives 0.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				strTitle = bundle.getString("strTitle");
				strMessage = bundle.getString("strMessage");
				iRequestCode = bundle.getInt("iRequestCode");
			}
			
			// Only for request code 0, the notification is skipped when this app's package owns
			// the most recent running task, that is, when the game is in front; other codes always
			// notify.
			if (iRequestCode == 0) {
				boolean isRunning = false;
				ActivityManager am = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
		        List<ActivityManager.RunningTaskInfo> Info = am.getRunningTasks(1);
		        if (Info.size( ) > 0 ) {
		            ComponentName topActivity = Info.get(0).topActivity;
		            if (topActivity.getPackageName( ).equals(context.getPackageName())) {
		                isRunning = true;
		            }
		        }

		        if (isRunning){
		            // The lock has to be released before this early return, or it would stay held.
		            wl.release();
		            return;
		            }
			}

			SetNotification(context, strTitle, strMessage, iRequestCode);
			wl.release();
		}
	}

	/**
	 * Builds an intent equal to the one from setOnetimeTimer (extras are not part of intent
	 * matching), so getBroadcast with the same request code finds the existing PendingIntent; the
	 * alarm and the PendingIntent are both cancelled.
	 */
	public void CancelAlarm(Context context, int iRequestcode) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, iRequestcode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (sender != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(sender);
			sender.cancel();
		}
	}

	/**
	 * lTime is a delay in milliseconds from now, not an absolute time: lTime = 60000 fires about
	 * one minute later by the wall clock. Calling again with the same request code replaces the
	 * earlier alarm, because the PendingIntent matches and FLAG_UPDATE_CURRENT updates its extras.
	 */
	public void setOnetimeTimer(Context context, String strTitle, String strMessage, long lTime, int iRequestCode) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putString("strTitle", strTitle);
		bundle.putString("strMessage", strMessage);
		bundle.putInt("iRequestCode", iRequestCode);
		intent.putExtras(bundle);
		PendingIntent pi = PendingIntent.getBroadcast(context, iRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lTime, pi);
	}

	/**
	 * Vibrates for 300 ms in normal or vibrate ringer mode but not in silent mode. It then posts
	 * an auto-cancelling notification that opens this package's MainActivity, loaded by name. If
	 * that class is not found, the stack trace is printed and no notification appears.
	 */
	private void SetNotification(Context context, String title, String msg, int iRequestCode) {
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
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, Class.forName(context.getPackageName() + ".MainActivity")), PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(msg);
			bigTextStyle.setBigContentTitle(title);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.app_icon)
					.setContentTitle(title)
					.setContentText(msg)
					.setStyle(bigTextStyle)
					.setTicker(msg)
					.setContentIntent(contentIntent);

			Notification notification = mBuilder.build();
			// A later notification with the same request code replaces this one.
			notificationManager.notify(iRequestCode, notification);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
