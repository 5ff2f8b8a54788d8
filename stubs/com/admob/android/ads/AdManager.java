/*
 * Stand-in for the ad service SDK's AdManager, which no package registry serves. It holds only the
 * member that the game calls and shows no ads.
 */
package com.admob.android.ads;

public class AdManager {

	private static String[] testDevices = new String[0];

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
