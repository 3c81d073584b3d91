// Stand-in for the Flutter host application base: a plain android.app.Application, since the
// engine stand-in needs no loader.
package sdk.flutter.app;

public class HostApplication extends android.app.Application {
}
