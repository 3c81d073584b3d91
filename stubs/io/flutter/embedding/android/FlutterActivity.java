// Stand-in for Flutter's host activity: on create it makes the engine stand-in, lets the
// subclass configure it with configureFlutterEngine and attaches the activity to the plug-ins; on destroy it
// detaches them and the engine goes away.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is set, unlike Flutter's activity, which shows a FlutterView.
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
        engine.getPlugins().attachActivity(this);
    }

    @Override
    protected void onDestroy() {
        engine.getPlugins().attachActivity(null);
        engine.getPlugins().detachAll();
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }
}
