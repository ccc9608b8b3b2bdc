/*
 * Lazily creates one shared list of ActivityCallback listeners that the main activity walks on
 * each lifecycle event; registration appends without checking, so a listener added twice gets
 * every event twice.
 */
package com.renmemex.plugins.activity;

import java.util.ArrayList;
import java.util.List;

public class CallbackHolder {
    static CallbackHolder instance = null;

    public List<ActivityCallback> callbacks = new ArrayList<ActivityCallback>();
    public void registerActivityCallback(ActivityCallback cb){
        callbacks.add(cb);
    }

    public static CallbackHolder Instance() {

        if(instance == null) {
            instance = new CallbackHolder();
        }
        return instance;
    }
}
