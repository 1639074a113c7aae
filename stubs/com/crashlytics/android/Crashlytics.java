// Stand-in for Crashlytics (a crash-reporting service this machine lacks): reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
