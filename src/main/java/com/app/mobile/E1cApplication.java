/*
 * Installs CrashHandler as the default handler for uncaught exceptions on every thread when the
 * application starts.
 */
package com.app.mobile;

import android.app.Application;

public class E1cApplication extends Application {
  @Override
  public final void onCreate() {
    super.onCreate();
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
  }
}
