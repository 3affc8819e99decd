package com.fenrotor.one.dungeonbreakers;

import com.fenrotor.AppJobs;
import com.pushmsg.sypj.R;

/** The jobs, run as the app com.fenrotor.one.dungeonbreakers. */
public class JobsTest extends AppJobs {

	public JobsTest() throws Exception {
		super(R.drawable.app_icon);
	}
}
