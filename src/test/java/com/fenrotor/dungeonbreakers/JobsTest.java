/*
 * Binds AppJobs to this package, so its lookups find this app's classes.
 */
package com.fenrotor.dungeonbreakers;

import com.fenrotor.AppJobs;

/** The jobs, run as the app com.fenrotor.dungeonbreakers. */
public class JobsTest extends AppJobs {

	public JobsTest() throws Exception {
	}
}
