/*
 * Overrides only the build-system properties Robolectric reads for the manifest and resources,
 * taken from the concrete test class's package, so one runner serves the abstract AppJobs and
 * AppStart for every app.
 */
package com.fenrotor;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class as the app whose package is the test's package: that app's manifest and the
 * resource apk the build made for it.
 */
public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		String app = getTestClass().getJavaClass().getPackage().getName();
		Properties properties = new Properties();
		// For com.fenrotor.dungeonbreakers this is
		// src/main/manifests/com.fenrotor.dungeonbreakers/AndroidManifest.xml and
		// target/com.fenrotor.dungeonbreakers.ap_, relative to the working directory.
		properties.setProperty("android_merged_manifest", "src/main/manifests/" + app + "/AndroidManifest.xml");
		properties.setProperty("android_resource_apk", "target/" + app + ".ap_");
		return properties;
	}
}
