/*
 * Exposes the shared RCTAudioHandler to JavaScript. queryAudio starts a background scan whose
 * results arrive as events. getQueriedAudioList returns, through a callback, every song collected
 * so far together with the latest query time.
 */
package com.melvilio.rnaudiomgr;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RCTAudioMgr extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "RCTAudioMgr";

    private ReactApplicationContext reactContext;
    private RCTAudioHandler audioManager = RCTAudioHandler.getInstance();

    public RCTAudioMgr(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Points the singleton handler at this module's context, replacing any earlier one.
        audioManager.setReactContext(reactContext);
    }

    @ReactMethod
    public void queryAudio() {
        audioManager.queryAudio();
    }

    @ReactMethod
    public void getQueriedAudioList(Callback cb) {
        cb.invoke(audioManager.getQueriedAudioListMap());
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
