package com.telvinia.TelviNia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.ErrorReporter;

public class App extends Application {

    private static Context ctx;
    private static Activity mCurrentActivity = null;

    public static boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();

        this.ctx = getApplicationContext();
        FacebookSdk.sdkInitialize(this.ctx);
        DEBUG = true;
        Constants.LINK_ServerBase = "http://203.0.113.10/";

        ErrorReporter reporter = new ErrorReporter();
        reporter.Init(this.getApplicationContext());
        reporter.CheckErrorAndSendMail(this.getApplicationContext());
    }

    public static Context getAppContext() {
        return App.ctx;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static void setCurrentActivity(Activity mCurrentActivity) {
        App.mCurrentActivity = mCurrentActivity;
    }

}
