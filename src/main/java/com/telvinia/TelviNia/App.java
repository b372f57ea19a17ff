/*
 * Application subclass that runs once at process start. It stores the application context in a
 * static field, initializes the Facebook SDK, copies the build debug flag, sets the server base
 * link and runs the error reporter's check. Static accessors expose that context and a
 * current-activity slot shared across the app.
 */
package com.telvinia.TelviNia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.ErrorReporter;

public class App extends Application
{
    public static boolean DEBUG;
    /**
     * Null until onCreate runs, so getAppContext returns null before then.
     */
    private static Context ctx;
    private static Activity mCurrentActivity = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        App.ctx = this.getApplicationContext();

        FacebookSdk.sdkInitialize(ctx);

        if ( BuildConfig.DEBUG )
            DEBUG = true;
        else
            DEBUG = false;

        Constants.LINK_ServerBase = "http://203.0.113.10/";

        ErrorReporter reporter = new ErrorReporter();
        reporter.Init(getApplicationContext());
        reporter.CheckErrorAndSendMail(getApplicationContext());
    }

    public static Context getAppContext()
    {
        return App.ctx;
    }

    /**
     * Restituisce l'activity attualmente in esecuzione.
     */
    public static Activity getCurrentActivity()
    {
        return mCurrentActivity;
    }

    /**
     * Salva l'activity attualmente in esecuzione.
     */
    public static void setCurrentActivity(Activity currentActivity)
    {
        mCurrentActivity = currentActivity;
    }
}
