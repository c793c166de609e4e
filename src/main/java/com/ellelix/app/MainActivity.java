package com.ellelix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge has them when it initializes.
        registerPlugin(HikeRecorderPlugin.class);
        registerPlugin(NativeAccountPlugin.class);
        super.onCreate(savedInstanceState);
        // Restart recording if a session is still marked active.
        HikeRecordingService.resumeIfNeeded(this);
    }
}
