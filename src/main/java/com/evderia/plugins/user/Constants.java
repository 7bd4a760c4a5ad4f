/*
 * Two ComponentName constants, the service and its launcher, are built from one package string, so
 * changing SL4A_PACKAGE moves both.
 */
package com.evderia.plugins.user;

import android.content.ComponentName;

/**
 * The SL4A components that cf's intents are sent to.
 */
public class Constants {
	private static final String SL4A_PACKAGE = "com.googlecode.android_scripting";

	public static final ComponentName SL4A_SERVICE_COMPONENT_NAME = new ComponentName(SL4A_PACKAGE,
			SL4A_PACKAGE + ".activity.ScriptingLayerService");

	/**
	 * The class name is the service's own with "Launcher" appended.
	 */
	public static final ComponentName SL4A_SERVICE_LAUNCHER_COMPONENT_NAME = new ComponentName(SL4A_PACKAGE,
			SL4A_PACKAGE + ".activity.ScriptingLayerServiceLauncher");
}
