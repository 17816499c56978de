/*
 * Initialises Fresco once at process start, before any activity uses it to load images.
 */
package com.lanralia.adpil;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
