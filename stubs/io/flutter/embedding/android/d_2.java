// Stand-in for Flutter's host activity: on create it makes the engine stand-in, lets the
// subclass configure it with x(engine) and attaches the activity to the plug-ins; on destroy it
// detaches them and the engine goes away.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a_2;

public class d_2 extends Activity {
    private a_2 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new a_2(this);
        x(engine);
        engine.p().attachActivity(this);
    }

    @Override
    protected void onDestroy() {
        engine.p().attachActivity(null);
        engine.p().detachAll();
        super.onDestroy();
    }

    public void x(a_2 flutterEngine) {
    }

    public a_2 C() {
        return engine;
    }
}
