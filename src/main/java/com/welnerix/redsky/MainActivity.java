package com.welnerix.redsky;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's one Activity: Capacitor's WebView with the Updates and Prefetch plugins. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(UpdatesPlugin.class);
        registerPlugin(PrefetchPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateChecker.checkIfDue(this);
    }
}
