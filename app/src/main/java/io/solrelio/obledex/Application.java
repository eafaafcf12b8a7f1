/*
 * Application class that only runs FlutterApplication's own startup.
 */
package io.solrelio.obledex;

import io.flutter.app.FlutterApplication;

public class Application  extends FlutterApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
