package com.telbevan.smarthome;

import android.os.Bundle;
import android.os.Handler;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {


    private Handler delayHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 10000);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Must equal the name the JavaScript side registers with AppRegistry, or that component
        // cannot be started.
        return "JXHome";
    }

}
