// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash reporting kit handed
// to Fabric.with. It collects and sends nothing.
package com.crashlytics.android;

public class Crashlytics {
}
