// Stand-in for the Flutter host application base: a plain android.app.Application, since the
// engine stand-in needs no loader.
package io.flutter.app;

public class FlutterApplication extends android.app.Application {
}
