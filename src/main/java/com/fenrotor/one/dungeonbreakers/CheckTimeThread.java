/*
 * Once a second, sends Unity's AndroidManager object an onCheckTime message. The message joins the
 * local time as yyMMddHHmmss with the four remaining-tick values from AlarmManagerService,
 * separated by |.
 */
package com.fenrotor.one.dungeonbreakers;

import android.annotation.SuppressLint;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CheckTimeThread extends Thread {
	private volatile boolean mLoopEnable = true;
	@SuppressLint("SimpleDateFormat")
	@Override
	public void run() {
		while (mLoopEnable) {
			try {
				Thread.sleep(1000); // 1초 Sleep
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckTime", 
					sdf.format(Calendar.getInstance().getTime()) + "|" +
							AlarmManagerService.m_iReceiveItem + "|" +
							AlarmManagerService.m_iAdPossibleOn + "|" +
							AlarmManagerService.m_iAd2PossibleOn + "|" +
							AlarmManagerService.m_iAd3PossibleOn);			
		}
	}
	
	public void Enable(boolean bValue)
	{
		// false ends the loop, but a call made during the sleep still lets one last message
		// through.
		mLoopEnable = bValue;
	}
}
