/*
 * Handles three kinds of broadcast. Boot completion starts AlarmManagerService. The install
 * referrer broadcast is saved under LINK_EVENT_PARENT_UID in the default shared preferences. Every
 * other broadcast is treated as a fired alarm and turned into a notification. setOnetimeTimer
 * schedules those alarm broadcasts back to this same receiver, with title, message and request
 * code in the extras, and CancelAlarm removes one by its request code.
 */
package com.fenrotor.one.dungeonbreakers;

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

import com.pushmsg.sypj.R;

import java.util.List;

/**
 * BroadcastReceiver for boot, install referrer and alarm broadcasts
 */

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver 
{
	
	public static final String TITLE 	= "title";    
	public static final String MESSAGE 	= "message";
 
    // 부팅 시 시작한 AlarmManagerService
    private ComponentName mAlarmManagerService;
	
	@Override
    public void onReceive(Context context, Intent intent) 
	{	
		/**
		 * 플레이 스토어를 통한 사용자의 다운로드 정보(referrer)를 저장한다.
		 * @param LINK_EVENT_PARENT_UID 	// 플레이 스토어에서 받은 referrer 
		 */
		
		// Get the [referrer] extra from the given intent
		String referrer = intent.getStringExtra("referrer");
		
        // Check the intent action
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) )
		{
			// Any failure to start the service is swallowed, so boot handling always returns
			// normally.
			try
			{
				// AlarmService 작동
				mAlarmManagerService = context.startService( new Intent(context, AlarmManagerService.class ) );
			}
			catch(Exception e)
			{}
			
		}
		else if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null)
		{
			// Runs only when the extra is non-null; the new referrer replaces any earlier one, and
			// commit writes it before onReceive returns.
			SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();		
			
			if (pref.getString( "LINK_EVENT_PARENT_UID", "" ) != null)
				editor.remove( "LINK_EVENT_PARENT_UID" );
			editor.putString( "LINK_EVENT_PARENT_UID", referrer); 
			editor.commit();
		}		
        else
        {
        	// 파워 매니저 생성후 락 발생 방지 
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Any action not matched above is handled as an alarm. The partial wake lock keeps the
            // CPU awake until the notification is posted, and both exit paths below release it.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
            wl.acquire();
         
            // These defaults apply only when the intent has no extras at all; a bundle that lacks
            // a key gives a null title or message and request code 0.
            String strTitle = "Dungeon Breaker! Heroes";
            String strMessage = "Dungeon Breaker! Heroes";
            int iRequestCode = 0;
            
            Bundle pBundle = intent.getExtras();
            if(pBundle != null) {
            	strTitle = pBundle.getString("strTitle");
            	strMessage = pBundle.getString("strMessage");
            	iRequestCode = pBundle.getInt("iRequestCode");
            }
            
           
            
            // Request code 0 means the notification is skipped while this app's task is in front.
            // For example, a code-0 alarm firing during play posts nothing, while any other code
            // always notifies.
            if(iRequestCode == 0) {
            	// 현재 실행 되는 Activity가 해당 App이면 Return 
            	boolean isRunning = false;
            	ActivityManager activity_manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            	List<ActivityManager.RunningTaskInfo> Info = activity_manager.getRunningTasks(1);
            	if (Info.size() > 0) {
            		ComponentName topActivity = Info.get(0).topActivity;
            		if (topActivity.getPackageName().equals(context.getPackageName())) {
            			isRunning = true;
            		}
            	}
            	if(isRunning) {
            		wl.release();
            		return;
            	}
            }
           	// The request code doubles as the notification id, so a later alarm with the same code
           	// replaces the earlier notification.
           	SetNotification(context, strTitle, strMessage, iRequestCode);   	
	        wl.release(); 
        }
    };
	
	/** 
	 * Alarm Cancel
	 * @param   context
	 * @param   iRequestcode
	 */
	public void CancelAlarm(Context context, int iRequestcode) 
	{
        // Must match the intent built in setOnetimeTimer. PendingIntent matching ignores extras,
        // so the same component plus the same request code finds the scheduled alarm.
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);	      

        PendingIntent sender = PendingIntent.getBroadcast(context, iRequestcode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (sender != null) 
        {
	        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(sender);
	        sender.cancel();
        }
    }
	
	/** 
	 * One-time Alarm 설정
	 * @param   context
	 * @param   strTitle
	 * @param   strMessage
	 * @param   lTime
	 * @param   iRequestCode
	 */
	public void setOnetimeTimer(Context context, String strTitle, String strMessage, long lTime, int iRequestCode) 
	{
		// lTime is a delay in milliseconds from now, not an absolute time; for example, 60000
		// fires about one minute later and wakes the device.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        Bundle bundle = new Bundle();
 
        bundle.putString("strTitle", strTitle);
        bundle.putString("strMessage", strMessage);
        bundle.putInt("iRequestCode", iRequestCode);
        intent.putExtras(bundle);
		
        // Reusing a request code reuses the PendingIntent and overwrites its extras, so scheduling
        // code 3 twice keeps only the second alarm, with the newer title and message.
        PendingIntent pi = PendingIntent.getBroadcast(context, iRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lTime, pi);
    }
	
	 /** 
	 * 실행시 Noti 정보
	 * @param   context
	 * @param   strTitle
	 * @param   strMessage
	 * @param   iRequestCode
	 */
	@SuppressWarnings("deprecation")
	private void SetNotification(Context context, String strTitle, String strMessage, int iRequestCode)
	{
		// Normal and vibrate ringer modes give a 300 ms vibration and silent mode gives none; this
		// runs before the try, so the device vibrates even if the notification fails.
		boolean bVibrate = false;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch(audioManager.getRingerMode()){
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
    	if(bVibrate){
     		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    		vibrator.vibrate(300);
    	}
		
		try
		{
			// If the class named by the package name plus .MainActivity cannot be loaded, the
			// exception is caught below and no notification appears.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Class.forName(context.getPackageName() + ".MainActivity") ), PendingIntent.FLAG_UPDATE_CURRENT);
	
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
 
		    bigTextStyle
		    .bigText(strMessage)
		    .setBigContentTitle(strTitle);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setAutoCancel( true )					// Consumes the message
					.setSmallIcon(R.drawable.app_icon)
					.setContentTitle(strTitle)
					.setContentText(strMessage).setStyle(bigTextStyle)
					.setTicker(strMessage)
					.setContentIntent(contentIntent)
					;	
			
			Notification notification = mBuilder.build();
			
			notificationManager.notify(iRequestCode, notification);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
