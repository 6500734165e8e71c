// Stand-in for Firebase's FirebaseApp (not served at the version the app uses): keeps the apps
// created in this process, with only the members the app calls.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        for (FirebaseApp app : apps) {
            if (app.name.equals(DEFAULT_APP_NAME)) return app;
        }
        FirebaseApp app = new FirebaseApp(DEFAULT_APP_NAME);
        apps.add(app);
        return app;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    public String getName() {
        return name;
    }
}
