package jp.selmelor.base.data;

import android.app.Application;

/**
 * The Application; classes without a Context of their own reach the app through it.
 */
public class BaseApp extends Application {

    /**
     * Null until Application.onCreate has run in this process.
     */
    private static BaseApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BaseApp getInstance() {
        return instance;
    }
}
