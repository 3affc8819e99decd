/*
 * Forwards each license-check outcome to Unity's AndroidManager.onCheckLVL as a single string: the
 * outcome name, a colon, then the numeric reason or error code.
 */
package com.fenrotor.one.dungeonbreakers;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.unity3d.player.UnityPlayer;

public class MyLicenseCheckerCallback implements LicenseCheckerCallback{

	@Override
	public void allow(int reason) {
		UnityPlayer.UnitySendMessage("AndroidManager", "onCheckLVL",("allow:"+reason));
	}

	@Override
	public void dontAllow(int reason) {
		UnityPlayer.UnitySendMessage("AndroidManager", "onCheckLVL",("dontAllow:"+reason));
		
	}

	@Override
	public void applicationError(int errorCode) {
		UnityPlayer.UnitySendMessage("AndroidManager", "onCheckLVL",("applicationError:"+errorCode));
		
	}

}
