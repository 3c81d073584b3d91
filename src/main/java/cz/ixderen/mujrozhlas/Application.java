/*
 * Extends the Flutter application class and installs MultiDex once the base context has been
 * attached.
 */
package cz.ixderen.mujrozhlas;

import android.content.Context;
import androidx.multidex.MultiDex;
import io.flutter.app.FlutterApplication;

public class Application extends FlutterApplication {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
