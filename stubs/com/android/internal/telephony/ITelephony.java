/*
 * Stand-in for the platform's hidden telephony interface, holding only the three members that the
 * app calls. The SDK 35 jar that the app compiles against no longer declares them. On a phone the
 * platform's own interface is loaded in its place; the app reaches it through
 * TelephonyManager.getITelephony by reflection.
 */
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall();

	void setMute(boolean mute);

	boolean getMute();
}
