/*
 * On creation, starts AlarmManagerService and a CheckTimeThread; on destruction, calls
 * Enable(false) on that thread.
 */
package com.fenrotor.dungeonbreakers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

	private CheckTimeThread mCheckTimeThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, AlarmManagerService.class));
		// Kept in the field so onDestroy disables the same thread.
		mCheckTimeThread = new CheckTimeThread();
		mCheckTimeThread.start();
	}

	@Override
	protected void onDestroy() {
		mCheckTimeThread.Enable(false);
		super.onDestroy();
	}
}
