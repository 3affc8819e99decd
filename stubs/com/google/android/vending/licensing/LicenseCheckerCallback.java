/*
 * Stand-in for the licensing library's callback interface, which no registry here serves:
 * only the three methods the plug-in implements. There is no licence checker and no key.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
