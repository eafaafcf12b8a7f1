/*
 * Stand-in for the Flutter embedding's FlutterApplication (the engine is not had here): a plain Application.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {}
