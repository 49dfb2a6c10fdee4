package se.torreto.headsetcontrol;

/**
 * Defines debug flag to switch debug/production mode.
 *
 */
public final class BuildConfig {
	public final static boolean DEBUG = false;
}
