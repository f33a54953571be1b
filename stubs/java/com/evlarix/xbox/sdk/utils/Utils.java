// Stand-in for the XBox SDK's Utils (the SDK is the host and is not here):
// holds the application context and the current activity for the plug-in.
package com.evlarix.xbox.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class Utils {
    public static Context context;
    public static Activity activity;
    private static Application application;

    public static void init(Application app) {
        application = app;
        context = app.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Application getApplication() {
        return application;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }
}
