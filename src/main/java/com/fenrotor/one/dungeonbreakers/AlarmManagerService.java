/*
 * Runs a worker thread that advances four persistent countdowns once a second: an item-reward
 * timer and three ad timers. The countdowns are kept in the default shared preferences.
 * RequestAlarm or RequestAd/2/3 resets a countdown to 0 and sets its flag false. Each tick then
 * adds one, and when the countdown reaches its maximum the flag turns true; the item timer can
 * also post a notification at that point. After each tick the remaining ticks are published in the
 * public static fields that CheckTimeThread reads. Ticks and the static request methods lock the
 * same class monitor, so a reset never falls between a tick's read and its write.
 */
package com.fenrotor.one.dungeonbreakers;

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

import com.pushmsg.sypj.R;

/**
 * Service that updates the reward and ad counters every second
 */
public class AlarmManagerService extends Service implements Runnable  
{	
	/**
	 * Stored values outlive the process, so a countdown resumes where it stopped after a restart.
	 */
	static final String RECEIVE_ITEM = "demonghunter_ReceiveItem";
	static final String COUNT 			= "demonghunter_count";
	static final String MAX_COUNT 		= "demonghunter_max_count";
	
	static final String AD_POSSIBLE_ON = "demonghunter_ad_PossibleOn";
	static final String AD_COUNT 			= "demonghunter_ad_count";
	static final String AD_MAX_COUNT 	= "demonghunter_ad_max_count";

	static final String AD2_POSSIBLE_ON = "demonghunter_ad2_PossibleOn";
	static final String AD2_COUNT 			= "demonghunter_ad2_count";
	static final String AD2_MAX_COUNT 	= "demonghunter_ad2_max_count";
	
	static final String AD3_POSSIBLE_ON = "demonghunter_ad3_PossibleOn";
	static final String AD3_COUNT 			= "demonghunter_ad3_count";
	static final String AD3_MAX_COUNT 	= "demonghunter_ad3_max_count";
	
	static final String ON_ALARM	= "demonghunter_OnAlarm";
	static final String PACKAGE	= "demonghunter_package";
	static final String TITLE 	= "demonghunter_title";
	static final String MESSAGE 	= "demonghunter_message";
	
	
	// 보상 아이템 받을 수 있는 최대
	static final int RECEIVE_ITEM_COUNT = 10800;
	// 보상 아이템 받을 수 있는 실제 시간
	static public boolean m_bReceiveItem			= true;
	/**
	 * Remaining ticks before the item flag turns true; for example, a stored count of 10795 gives
	 * 5. It holds the maximum until the first tick overwrites it.
	 */
	static public int 	m_iReceiveItem				= RECEIVE_ITEM_COUNT;
	
	// 광고 받을 수 있는 최대
	static final int AD_POSSIBLE_ON_COUNT = 420;
	// 광고 받을 수 있는 실제 시간
	static public boolean m_bAdPossibleOn 			= true;
	static public int m_iAdPossibleOn 			= AD_POSSIBLE_ON_COUNT;

	// 광고2 받을 수 있는 최대
	static final int AD2_POSSIBLE_ON_COUNT = 420;
	// 광고2 받을 수 있는 실제 시간
	static public boolean 	m_bAd2PossibleOn		= true;
	static public int 	m_iAd2PossibleOn			= AD2_POSSIBLE_ON_COUNT;
	
	// 광고3 받을 수 있는 최대
	static final int AD3_POSSIBLE_ON_COUNT		= 43200;
	// 광고3 받을 수 있는 실제 시간
	static public boolean 	m_bAd3PossibleOn		= true;
	static public int 	m_iAd3PossibleOn			= AD3_POSSIBLE_ON_COUNT;
	
	/**
	 * Volatile so the worker sees the false written by stopService and exits after its current
	 * sleep.
	 */
	volatile boolean 	m_bRun;
	Thread 				m_thread;
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Binding is refused; the service runs only when started, as the boot receiver does.
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		m_thread = null;
		// onCreate runs once per instance, and startService also checks for null, so repeated
		// start requests never add threads.
		startService();
	}

	@Override
	public void onDestroy() 
	{
		stopService();
        super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}
	
	@Override
	public void run()
	{		
		while( m_bRun )
		{
			try
			{
				// An interrupt only cuts the sleep short and is logged; the loop still ticks and
				// keeps going while m_bRun is true.
				Thread.sleep( 1 * 1000 );
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
			}
			
			synchronized( AlarmManagerService.class )
			{
				callAutoPlay();
			}
		}
	}

	//Start Thread
	private void startService() 
	{
		if (m_thread == null) 
		{
			m_bRun = true;
			m_thread = new Thread(this);
			m_thread.start();
		}
	}
	//Stop Thread
	private void stopService()
	{
		m_bRun = false;
		try 
		{
			// Blocks onDestroy until the worker finishes its current sleep and tick, up to about
			// one second.
			m_thread.join();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
        m_thread = null;
	}

	// 매 초 호출되어 각 카운트를 갱신한다
	private void callAutoPlay()
	{	
		SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		
		// 최초 받은후 시간 체크용
		if(!pref.contains( RECEIVE_ITEM ))
		{
			// Runs on first use only. Every counter starts at its maximum with its flag true, so
			// nothing has to be waited out until a Request method resets it.
			editor.putBoolean( RECEIVE_ITEM, true );
			editor.putInt( COUNT, RECEIVE_ITEM_COUNT );
			
			// 광고 받을 수 있는 최대
			editor.putBoolean( AD_POSSIBLE_ON, true );
			// 광고 받을 수 있는 실제 시간
			editor.putInt( AD_COUNT, AD_POSSIBLE_ON_COUNT );

			// 광고2 받을 수 있는 최대
			editor.putBoolean( AD2_POSSIBLE_ON, true );
			// 광고2 받을 수 있는 실제 시간
			editor.putInt( AD2_COUNT, AD2_POSSIBLE_ON_COUNT );
			
			// 광고3 받을 수 있는 최대
			editor.putBoolean( AD3_POSSIBLE_ON, true );
			// 광고3 받을 수 있는 실제 시간
			editor.putInt( AD3_COUNT, AD3_POSSIBLE_ON_COUNT );
			
			editor.commit();
		}
		// 아이템 수령 가능 여부 및 카운트 매 초 체크
		{
			m_bReceiveItem	= pref.getBoolean( RECEIVE_ITEM, false );
			int iCount 		= pref.getInt( COUNT, 0 );
			// The remaining value is computed before the increment, so it lags one tick. A stored
			// 10799 reports 1, is stored as 10800, and then sets the flag and may notify; the next
			// tick reports 0 and no longer counts.
			m_iReceiveItem 	= RECEIVE_ITEM_COUNT - iCount;

			// Once the count is at the maximum nothing is written, so counting stops and the flag
			// keeps its stored value.
			if (RECEIVE_ITEM_COUNT > iCount)
			{
				iCount++;
				editor.remove( COUNT );
				editor.putInt( COUNT, iCount );
				editor.commit();
				
				if (RECEIVE_ITEM_COUNT <= iCount)
				{
					m_bReceiveItem = true;
					editor.remove( RECEIVE_ITEM );
					editor.putBoolean( RECEIVE_ITEM, m_bReceiveItem );
					editor.commit();
					
					// Alarm On/Off
					boolean bOnAlarm = pref.getBoolean( ON_ALARM, true );
					// ON_ALARM reads as true until RequestAlarm stores a choice.
					if( bOnAlarm )
					{
						// 아이템 수령 가능시 Notifi Alarm 생성
				        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
				        wl.acquire();
				     				        
				        // PACKAGE holds a full activity class name used as the tap target; the
				        // defaults cover the case where RequestAlarm never stored values.
				        SetNotification(
				        		this
				        		, pref.getString( PACKAGE, getPackageName() + ".MainActivity" )
				        		, pref.getString( TITLE, "Demong Hunter" )
				        		, pref.getString( MESSAGE, "Demong Hunter" ) );

				        wl.release(); 
					}
				}
			}
		}
		
		/** 
		 * 광고 받을 수 있는지 체크한다. 
		 */
		{
			// The same countdown pattern as the item block, with a 420-tick maximum and no
			// notification.
			m_bAdPossibleOn		= pref.getBoolean( AD_POSSIBLE_ON, false );
			int iCount 			= pref.getInt( AD_COUNT, 0 );
			m_iAdPossibleOn 	= AD_POSSIBLE_ON_COUNT - iCount;
			
			if (AD_POSSIBLE_ON_COUNT > iCount)
			{
				iCount++;
				editor.remove( AD_COUNT );
				editor.putInt( AD_COUNT, iCount );
				editor.commit();
				
				if (AD_POSSIBLE_ON_COUNT <= iCount)
				{
					m_bAdPossibleOn = true;
					editor.remove( AD_POSSIBLE_ON );
					editor.putBoolean( AD_POSSIBLE_ON, m_bAdPossibleOn );
					editor.commit();
				}
			}
		}
		
		/** 
		 * 광고2 받을 수 있는지 체크한다. 
		 */
		{
			m_bAd2PossibleOn	= pref.getBoolean( AD2_POSSIBLE_ON, false );
			int iCount 			= pref.getInt( AD2_COUNT, 0 );
			m_iAd2PossibleOn 	= AD2_POSSIBLE_ON_COUNT - iCount;
			
			if (AD2_POSSIBLE_ON_COUNT > iCount)
			{
				iCount++;
				editor.remove( AD2_COUNT );
				editor.putInt( AD2_COUNT, iCount );
				editor.commit();
				
				if (AD2_POSSIBLE_ON_COUNT <= iCount)
				{
					m_bAd2PossibleOn = true;
					editor.remove( AD2_POSSIBLE_ON );
					editor.putBoolean( AD2_POSSIBLE_ON, m_bAd2PossibleOn );
					editor.commit();
				}
			}
		}
		
		
		/** 
		 * 광고3 받을 수 있는지 체크한다. 
		 */
		{
			// The same pattern again, with a 43200-tick maximum.
			m_bAd3PossibleOn	= pref.getBoolean( AD3_POSSIBLE_ON, false );
			int iCount 			= pref.getInt( AD3_COUNT, 0 );
			m_iAd3PossibleOn 	= AD3_POSSIBLE_ON_COUNT - iCount;
			
			if (AD3_POSSIBLE_ON_COUNT > iCount)
			{
				iCount++;
				editor.remove( AD3_COUNT );
				editor.putInt( AD3_COUNT, iCount );
				editor.commit();
				
				if (AD3_POSSIBLE_ON_COUNT <= iCount)
				{
					m_bAd3PossibleOn = true;
					editor.remove( AD3_POSSIBLE_ON );
					editor.putBoolean( AD3_POSSIBLE_ON, m_bAd3PossibleOn );
					editor.commit();
				}
			}
		}

	}
	/**
	 * Marks the first ad unavailable and restarts its countdown from 0. About 420 ticks later, one
	 * per second while the service runs, a tick sets the flag true again.
	 */
	public static synchronized void RequestAd(Context context)
	{
		SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		{
			// 광고 받을 수 있는 최대
			editor.remove( AD_POSSIBLE_ON );
			editor.putBoolean( AD_POSSIBLE_ON, false );
			// 광고 받을 수 있는 실제 시간
			editor.remove( AD_COUNT );
			editor.putInt( AD_COUNT, 0 );
			editor.commit();
		}
	}
	
	/**
	 * The same reset as RequestAd, for the second ad's keys.
	 */
	public static synchronized void RequestAd2(Context context)
	{
		SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		{
			// 광고2 받을 수 있는 최대
			editor.remove( AD2_POSSIBLE_ON );
			editor.putBoolean( AD2_POSSIBLE_ON, false );
			// 광고2 받을 수 있는 실제 시간
			editor.remove( AD2_COUNT );
			editor.putInt( AD2_COUNT, 0 );
			editor.commit();
		}
	}
	
	/**
	 * The same reset for the third ad, whose flag returns only after 43200 ticks.
	 */
	public static synchronized void RequestAd3(Context context)
	{
		SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		{
			// 광고3 받을 수 있는 최대
			editor.remove( AD3_POSSIBLE_ON );
			editor.putBoolean( AD3_POSSIBLE_ON, false );
			// 광고3 받을 수 있는 실제 시간
			editor.remove( AD3_COUNT );
			editor.putInt( AD3_COUNT, 0 );
			editor.commit();
		}
	}
	
	// 아이템 받음과 동시에 Alarm 정보 저장
	public static synchronized void RequestAlarm(Context context, String strPackage, String strTitle, String strMessage, boolean bOnAlarm)
	{
		// Restarts the item countdown and stores the notification settings that the tick uses once
		// the countdown reaches its maximum.
		SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		// 아이템 받을  불가능하게 세팅하고 카운트 리셋
		{
			editor.remove( RECEIVE_ITEM );
			editor.putBoolean( RECEIVE_ITEM, false );
			
			editor.remove( COUNT );
			editor.putInt( COUNT, 0 );
			editor.commit();
		}
		
		// Alarm
		{
			editor.remove( ON_ALARM );
			editor.putBoolean( ON_ALARM, bOnAlarm );
			editor.commit();
		}
		
		// 패키지
		{
			if(pref.getString( PACKAGE, null) != null )
				editor.remove( PACKAGE );
			editor.putString( PACKAGE, strPackage);
			editor.commit();
		}
		// 타이틀
		{
			if(pref.getString( TITLE, null) != null )
				editor.remove( TITLE );
			editor.putString( TITLE, strTitle );
			editor.commit();
		}
		
		// 메시지
		{
			if(pref.getString( MESSAGE, null) != null )
				editor.remove( MESSAGE );
			editor.putString( MESSAGE, strMessage );
			editor.commit();
		}

	}

	 /** 
	 * 실행시 Noti 정보
	 * @param   context
	 * @param   strPackage
	 * @param   strTitle
	 * @param   strMessage
	 */
	@SuppressWarnings("deprecation")
	private void SetNotification(Context context, String strPackage, String strTitle, String strMessage)
	{
		// Normal and vibrate ringer modes vibrate for 300 ms and silent mode does not; this
		// happens even if the notification below fails.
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
			// strPackage must name a loadable class; otherwise the exception is caught and no
			// notification appears.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Class.forName( strPackage ) ), PendingIntent.FLAG_UPDATE_CURRENT);
	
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
			
			// With the fixed id 0, each reward notification replaces the previous one, along with
			// any receiver notification posted with request code 0.
			notificationManager.notify(0, notification);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
