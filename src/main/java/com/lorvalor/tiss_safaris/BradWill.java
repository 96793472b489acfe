package com.lorvalor.tiss_safaris;

import android.app.Application;

import app.listeners.session.SessionStore;
import app.util.ConnectionChecker;
import app.util.FieldValidator;
import app.util.MapSetup;

/**
 * The application (manifest android:name). Creates the shared helpers in onCreate, so they are
 * set before any activity, service or task runs.
 */
public class BradWill extends Application {

    /**
     * Saved user details, the bearer token and the FCM token.
     */
    public static SessionStore session;
    public static ConnectionChecker connectionChecker;
    public static FieldValidator fieldValidator;
    public static MapSetup mapSetup;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new SessionStore(this);
        connectionChecker = new ConnectionChecker(this);
        fieldValidator = new FieldValidator();
        mapSetup = new MapSetup();
    }
}
