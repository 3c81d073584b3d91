package cz.ixderen.mujrozhlas;

import android.content.Context;

import sdk.flutter.app.HostApplication;

import support.dex.DexInstaller;

public class Application extends HostApplication {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext so that the base context is already attached when the
		// installer starts.
		DexInstaller.install(this);
	}
}
