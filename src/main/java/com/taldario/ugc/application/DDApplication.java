/*
 * Application subclass that keeps process-wide state: a boolean flag with a getter and setter, and
 * a public list of activities. onCreate only calls the superclass.
 */
package com.taldario.ugc.application;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

public class DDApplication extends Application {

    private boolean newAppF = false;

    public ArrayList<Activity> mActivities = new ArrayList<Activity>();

    public boolean isNewAppF() {
        return newAppF;
    }


    public void setNewAppF(boolean newAppF) {
        this.newAppF = newAppF;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
