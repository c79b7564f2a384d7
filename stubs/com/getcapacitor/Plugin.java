// Stand-in for Capacitor's Plugin: the activity the bridge ties it to, and the pause and resume
// hooks.
package com.getcapacitor;

import androidx.appcompat.app.AppCompatActivity;

public class Plugin {

    AppCompatActivity activity;

    public AppCompatActivity getActivity() {
        return activity;
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }
}
